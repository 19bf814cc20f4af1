/*
 * Asks the user to confirm, then deletes the Metadata entry from the database, refreshes the main
 * screen and starts a sync. The return value of execute only shows whether the dialog was shown,
 * because the deletion runs later in the dialog's accept callback.
 */
package com.zalvovo.app.persistance.model.actions;

import android.support.v4.app.FragmentActivity;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.Reflection;

public class Delete extends AbstractMetadataAction {

	public Delete(XmlElement xml) {
		super(xml);
	}

	@Override
	public boolean execute(final MasterFragment context, final AbstractFrame frameChild) {
		boolean b = super.execute(context, frameChild);
		if (b && context != null) {
			context.showDialog(new DialogFragment.Builder(DialogFragment.Type.ALERT)
			.setTitle(R.string.msg_confirmation)
			.setMessage(R.string.msg_deleteConfirmation)
			.setListener(new DialogFragment.DialogListenerImpl() {
				@Override
				public void onCancelOrDismiss() {}

				@Override
				public void onAccept() {
					// The cast holds because the base check required a Metadata frame. frameChild
					// and context are final so that this later callback can capture them.
					Metadata mdc = (Metadata) frameChild;
					StaticMetadataDB.delete(context.context, mdc);
					// The database delete runs before the refresh and the sync start.
					MainFragmentActivity.refresh(true);
					// trigger synchronization immediately after deletion
					((SyncTask) Reflection.newInstance(context.context, SyncTask.class, FragmentActivity.class, context.activity)).start();
				}
			}));
		}
		return b;
	}

	@Override
	public boolean isValid(MasterFragment mf, AbstractFrame frameChild) {
		// Offered for any frame that has root metadata, whether or not the frame itself is a
		// Metadata.
		return frameChild != null && frameChild.getRootMetadata() != null;
	}
}
