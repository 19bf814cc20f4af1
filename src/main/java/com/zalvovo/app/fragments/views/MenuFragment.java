/*
 * Builds a horizontal row of round, semi-transparent icon buttons, one per menu action, and hands
 * each click back to its action. The base setup in WindowFragment still runs first. The view
 * returned, though, is a frame of its own, holding the row near the bottom of the screen, in place
 * of the base class's tap-to-dismiss frame.
 */
package com.zalvovo.app.fragments.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.actions.menu.MenuInterface;

public class MenuFragment extends WindowFragment {

	/**
	 * Taken from the varargs in constructor order, so buttons appear left to right in that order;
	 * calling the constructor with no actions gives an empty array and an empty row.
	 */
	private MenuInterface[] menuActions;

	public MenuFragment(MasterFragment parentFragment, MenuInterface... menuActions) {
		super(parentFragment);
		this.menuActions = menuActions;
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base call builds its frame with the click-to-dismiss listener, but that frame is
		// discarded; taps on the returned frame outside the buttons do nothing.
		super.onCreateView(inflater, null, savedInstanceState);

		RelativeLayout frame = new RelativeLayout(context);
		RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Bottom alignment plus centring places the row at the bottom centre, lifted by the bottom
		// margin of App.densitised(60f).
		rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rParams.bottomMargin = App.densitised(60f);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		frame.addView(layout, rParams);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Equal margins on both sides mean adjacent buttons sit two margins apart, while the outer
		// buttons get one margin at each edge.
		lParams.leftMargin = lParams.rightMargin = App.densitised(10f);
		// One drawable instance is shared as the background of every button, so a change to it
		// shows on all of them; alpha 100 of 255 makes the circle translucent.
		ShapeDrawable circle = new ShapeDrawable(new OvalShape());
		circle.setAlpha(100);
		circle.getPaint().setColor(Color.GRAY);
		for (final MenuInterface menuAction : menuActions) {
			Log.e(TAG, "STAVLJAM DUMICE");
			ImageView button = new ImageView(context);
			button.setPadding(App.densitised(5f), App.densitised(5f), App.densitised(5f), App.densitised(5f));
			button.setBackgroundDrawable(circle);
			button.setImageResource(menuAction.getIconResource());
			// This view alpha applies to the whole button, icon and background together, on top of
			// the circle's own alpha.
			button.setAlpha(0.8f);
			// The loop variable is final so each listener keeps the action of its own button.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuAction.onMenuInterface(MenuFragment.this, v);
				}
			});
			layout.addView(button, lParams);
		}
		return frame;
	}

	/**
	 * Nothing to update; the buttons are built once per view creation.
	 */
	@Override
	public void refresh() {}
}
