package com.zalvovo.app.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.interfaces.TouchableFragment;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;

/**
 * Decides for each gesture on a map page whether the pager intercepts touches near the sides or
 * leaves them to the map and its controls.
 */
public abstract class ViewPagerHelper extends ViewPager {

	private static final String TAG = ViewPagerHelper.class.getSimpleName();

	/**
	 * Null means no decision yet for the current gesture. Otherwise the decision is returned for
	 * every later event until UP or CANCEL.
	 */
	private Boolean intercept = null;
	private int layoutDrawerSpace = 20;
	/**
	 * Read once when the view is built.
	 */
	private int displayWidth = App.getDisplayMetrics().widthPixels;
	private int statusBarHeight = App.getStatusBarHeight();
	private int actionBarHeight = App.getActionBarHeight();

	private ArrayList<Rect> rects;

	public ViewPagerHelper(Context context) {
		super(context);
	}

	/**
	 * To prevent weird scrolling between top actions and content, intercept the {@link MotionEvent}
	 * when touching the side of the map, in which case the event will be propagated to the baseFragment.onTouchEvent
	 *
	 * @param event
	 * @param touchableFragment
	 * @return true if the event was intercepted (by the view pager or ourselves if it is to be forwarded to the base fragment)
	 * false if it was not intercepted (so it will be consumed by core fragments for example).
	 */
	public boolean onIntercept(MotionEvent event, TouchableFragment touchableFragment) {
		// Collected only on the first call and cached, so the rectangles keep the positions they
		// had then. Ids are probed 1, 2, 3… up to the first missing one, and only visible views
		// count.
		if (rects == null) {
			rects = new ArrayList<Rect>();
			// check if this is the map fragment and then find the associated views
			if (touchableFragment.isMapFragment()) {
			   int index = 1;
			   while (true) {
				    // iterate over the views
					View view = touchableFragment.getView().findViewById(index++);
				    if (view == null) {
				    	break;
				    }
				    if (view.getVisibility() == View.VISIBLE) {
					    Rect rect = new Rect();
					    view.getGlobalVisibleRect(rect);
					    rects.add(rect);
				    }
			    }
			}
		}

		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				((MapFragment) touchableFragment).getMap().getUiSettings().setAllGesturesEnabled(true);
				intercept = null;
				return false;
		}

		if (intercept != null) {
			return intercept;
		}

		boolean intercept = false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				float x = event.getX();
				// getGlobalVisibleRect gives window coordinates, so y is moved down by the bar
				// heights to compare with them. x is not shifted.
				float y = event.getY() + statusBarHeight + actionBarHeight;
				// With a width of 1080 px and a divider of 4 the margin is 270, so only x below
				// 270 or above 810 counts.
				float marginDuLayout = (displayWidth / touchableFragment.getWidthDivider());
				float leftLayout = marginDuLayout;
				float rightLayout = displayWidth - marginDuLayout;
				if (x < leftLayout || rightLayout < x) {
					// if the event is in the margin section that is used by the layout drawer (and it can be used) we intercept the event
					CustomLog.i(TAG, "x: " + x);
					if (touchableFragment.sideActionsEnabled() || touchableFragment.getParentFragment() != null) {
						// Touches within 20 px of either edge go to the drawer.
						if (x < layoutDrawerSpace || x > (displayWidth - layoutDrawerSpace)) {
							// to forward the event to the layout drawer we must say that we intercept it.
							return this.intercept = true;
						}
					}

					boolean isFound = false;
					// check the event is on the map and not some other visible item that should be interacted with
					for (Rect rect : rects) {
						if (rect.contains((int) x, (int) y)) {
							isFound = true;
							break;
						}
					}
					if (isFound) {
						// the event is on a visible control, so it is not intercepted
						this.intercept = intercept;
						break;
					}
					// the event is between the sides of the ViewPager so disable map gestures before propagating the event to the BaseFragment
					((MapFragment)touchableFragment).getMap().getUiSettings().setAllGesturesEnabled(false);
					intercept = true;
				}
		}
		// Any event other than DOWN without a cached decision caches false for the rest of the
		// gesture.
		return this.intercept = intercept;
	}
}
