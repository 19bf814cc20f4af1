/*
 * Frame that starts a synchronisation when executed, building a SyncTask through reflection with
 * the hosting activity. Its title comes from either the title or the title-key attribute,
 * whichever appears last.
 */
package com.zalvovo.app.persistance.model.elements;

import android.support.v4.app.FragmentActivity;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.Reflection;

import java.util.Iterator;
import java.util.List;

public class Sync extends AbstractFrame
{

	public Sync(XmlElement xml)
	{
		super(xml);
		this.setLayout(Layout.LAYOUT_SYNC);
		List<XmlAttribute> listAttributes = xml.attributes;
		if (listAttributes != null)
		{
			Iterator<XmlAttribute> it = listAttributes.iterator();
			while (it.hasNext())
			{
				XmlAttribute syncAttribute = it.next();
				if ("title".equals(syncAttribute.id))
				{
					this.title = syncAttribute.value;
				}
				else if ("title-key".equals(syncAttribute.id))
				{
					// The title-key value is stored as-is, exactly like a title value.
					this.title = syncAttribute.value;
				}
			}
		}
	}

	@Override
	public boolean execute(final MasterFragment master, final AbstractFrame item)
	{
		if (master != null)
		{
			SyncTask syncTask = Reflection.newInstance(master.context, SyncTask.class,
					FragmentActivity.class, master.activity);
			syncTask.start();
		}

		// Returns true even when master is null and no task was started.
		return true;
	}

}
