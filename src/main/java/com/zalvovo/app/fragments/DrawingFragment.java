/*
 * Fills the fragment with a DrawingView and ties the host's menu and side actions to the drawing.
 * onDrawn shows the menu and prepares the side menu; onReset hides the menu and clears the side
 * actions. The view is found again by its tag for emptiness checks and resets. Swiping in the
 * parent pager is off while this fragment is active.
 */
package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.interfaces.TouchableFragment;
import com.zalvovo.app.initialisation.Draw;
import com.zalvovo.app.views.DrawingView;

public class DrawingFragment extends MasterFragment implements
		TouchableFragment {

	/**
	 * Listener the DrawingView calls. Both callbacks first ask
	 * MainFragmentActivity.prepareSideActions and change the side actions only when it returns
	 * true.
	 */
	private class DrawListener implements DrawingView.DrawListener {

		@Override
		public void onDrawn() {
			setMenuVisibility(true);
			if (getAbstractFrame() != null) {

				// inform sidebar of new menu
				FragmentActivity activity = getActivity();
				if (activity instanceof MainFragmentActivity) {
					// if necessary for this fragment to abstract frame,
					// update sidebar
					if (((MainFragmentActivity) activity)
							.prepareSideActions(getAbstractFrame())) {
						prepareSideMenu(getAbstractFrame());
					}
				}
			}
		}

		@Override
		public void onReset() {
			setMenuVisibility(false);
			FragmentActivity activity = getActivity();
			if (activity instanceof MainFragmentActivity) {
				// if necessary for this fragment to abstract frame,
				// update sidebar
				if (((MainFragmentActivity) activity)
						.prepareSideActions(getAbstractFrame())) {
					((MainFragmentActivity) activity).clearSideActions();
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass view must be a ViewGroup, because the drawing view is added to it below.
		ViewGroup view = (ViewGroup) super.onCreateView(inflater, container,
				savedInstanceState);
		DrawingView drawingView = new DrawingView(getActivity(),
				new DrawListener()).setTagCustom("drawingFragment");
		setBackground(null);
		setSwipeableAreaWidth(10.0f);
		
		// applyValues
		if (getAbstractFrame() instanceof Draw) {
			((Draw) getAbstractFrame()).applyValues(drawingView);
		}
		// add drawing view
		view.addView(drawingView);
		return view;
	}

	@Override
	public boolean isMapFragment() {
		return false;
	}

	@Override
	public void setSwipeableAreaWidth(float widthToDivideBy) {
	}

	@Override
	public float getWidthDivider() {
		return 0;
	}

	@Override
	public void refresh() {
		if (getView() != null)
			getView().invalidate();
	}

	@Override
	public void onFragmentActive() {
		super.onFragmentActive();
		// Swiping in a parent ViewPagerFragment is turned off here and turned back on in
		// onFragmentInactive.
		if (parentFragment instanceof ViewPagerFragment)
			((ViewPagerFragment) parentFragment).setEnableSwipe(false);
	}

	@Override
	public void onFragmentInactive() {
		super.onFragmentInactive();
		if (parentFragment instanceof ViewPagerFragment)
			((ViewPagerFragment) parentFragment).setEnableSwipe(true);
	}

	/**
	 * Counts as empty when no drawing view can be found, such as before the view exists.
	 */
	public boolean isEmpty() {
		boolean drawingViewEmpty = true;
		DrawingView drawingView = getDrawingView();
		if (drawingView != null)
			drawingViewEmpty = drawingView.isEmpty();
		return drawingViewEmpty;
	}

	@Override
	public void reset() {
		// Only a non-empty drawing is reset; an empty one makes no call to the view.
		if (!isEmpty()) {
			DrawingView drawingView = getDrawingView();
			if (drawingView != null)
				drawingView.reset();
		}
	}

	private DrawingView getDrawingView() {
		DrawingView drawingView = null;
		if (getView() != null) {
			View view = getView().findViewWithTag("drawingFragment");
			if (view instanceof DrawingView) {
				drawingView = (DrawingView) view;
			}
		}
		return drawingView;
	}
}
