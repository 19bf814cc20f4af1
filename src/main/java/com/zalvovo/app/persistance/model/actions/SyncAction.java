/*
 * Builds a SyncTask through the Reflection helper and starts it when the action runs with a
 * fragment; without a fragment nothing happens and execute reports false.
 */
package com.zalvovo.app.persistance.model.actions;

import android.support.v4.app.FragmentActivity;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.Reflection;

public class SyncAction extends AbstractAction {
	public SyncAction(XmlElement xml) {
		super(xml);
	}

	@Override
	public boolean execute(MasterFragment fragment, AbstractFrame child) {
		boolean executed = false;

		if (fragment != null) {
			((SyncTask) Reflection.newInstance(fragment.context, SyncTask.class, FragmentActivity.class, fragment.activity)).start();
			executed = true;
		}

		return executed;
	}
}
