/*
 * Shows one full-width Sync button, built in code and not inflated. Each tap builds a new SyncTask
 * through Reflection with the hosting activity and starts it. When a sync finishes, the main
 * activity is refreshed; the start and item callbacks and refresh do nothing.
 */
package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.Reflection;

public class SyncFragment extends MasterFragment implements SyncListener {

    private Button syncButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The superclass's returned view is discarded; the layout below is what this fragment
		// shows.
		super.onCreateView(inflater, container, savedInstanceState);
		
		LinearLayout frame = new LinearLayout(context);
		
		syncButton = new Button(context);
		syncButton.setText(App.getStringResource(R.string.lbl_sync));
		syncButton.setGravity(Gravity.CENTER);
		
		syncButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tap passes the SyncTask class, the FragmentActivity class and the hosting
				// activity to Reflection.newInstance, so a new task is created and started on
				// every tap.
				Reflection.<SyncTask>newInstance(context, SyncTask.class, FragmentActivity.class, activity).start();
			}
		});

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        syncButton.setLayoutParams(params);

		frame.addView(syncButton);
		
		return frame;
	}

	@Override
	public void onSyncStarted() {
	}

	@Override
	public void onSyncFinished() {
		// After a finished sync the main activity's content is refreshed through its static
		// refresh call.
		MainFragmentActivity.refresh(true);
	}

	@Override
	public void onItemReceived(SyncTask.Item item) {
	}

    @Override
    public void refresh() {
    }
}
