/*
 * Takes over the screen while the fragment is active, and only when fullscreen is enabled.
 * onFragmentActiveDelayed forces an orientation, keeps the screen on, fades the parent tab bar and
 * the action bar to 0.6 and changes status-bar visibility. onFragmentInactive reverses these steps
 * and restores the orientation captured in onCreate.
 */
package com.zalvovo.app.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.MasterFragmentActivity;

public abstract class FullscreenFragment extends MasterFragment {
	/**
	 * Orientation to restore on deactivation. It stays SENSOR if no activity was available in
	 * onCreate.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
	private boolean fullscreenEnabled = true;

	public void setFullscreenEnabled(boolean enable) {
		this.fullscreenEnabled = enable;
	}

	public boolean isFullscreenEnabled() {
		return this.fullscreenEnabled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (activity != null) {
			// store orientation
			orientation = activity.getRequestedOrientation();
		}

	}

	@Override
	public void onFragmentActiveDelayed() {
		super.onFragmentActiveDelayed();
		// enter fullscreen mode if enabled and only if not already in fullscreen
		// mode
		if (isFullscreenEnabled() && !isFullscreen()) {
			// The stored activity field is preferred, with getActivity as the fallback.
			FragmentActivity hostingActivity = null;
			if (this.activity != null) {
				hostingActivity = this.activity;
			} else {
				hostingActivity = getActivity();
			}
			
			if (hostingActivity != null) {
				/* defaults to landscape */
				int requiredOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				/* all others prefer portrait view */
				if (MainFragmentActivity.isPortaitMode())
					requiredOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				// Landscape is requested unless MainFragmentActivity reports portrait mode, in
				// which case portrait is requested.
				hostingActivity.setRequestedOrientation(requiredOrientation);
				hostingActivity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			if (parentFragment instanceof ViewPagerFragment) {
				((ViewPagerFragment) parentFragment).animateTabbarAlpha(0.6f);
			}
			if (hostingActivity instanceof MasterFragmentActivity) {
				((MasterFragmentActivity) hostingActivity)
						.setStatusBarVisibility(true);
				((MasterFragmentActivity) hostingActivity)
						.setActionBarBackgroundTransparent(0.6f);
			}
		}
	}

	@Override
	public void onFragmentInactive() {
		super.onFragmentInactive();
		// restore half to fullscreen mode when swiped
		if (isFullscreenEnabled()) {

			if (parentFragment instanceof ViewPagerFragment) {
				((ViewPagerFragment) parentFragment).animateTabbarAlpha(1.0f);
			}

			// The restore runs whenever fullscreen is enabled, without checking whether
			// onFragmentActiveDelayed applied it, and it uses only getActivity.
			FragmentActivity hostingActivity = getActivity();
			if (hostingActivity instanceof MasterFragmentActivity) {
				((MasterFragmentActivity) hostingActivity)
						.setStatusBarVisibility(false);
				((MasterFragmentActivity) hostingActivity)
						.setActionBarBackgroundTransparent(1.0f);
			}

			if (hostingActivity != null) {
				// Puts back the orientation read in onCreate and lets the screen turn off again.
				hostingActivity.setRequestedOrientation(orientation);
				hostingActivity.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

}
