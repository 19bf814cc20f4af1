/*
 * Lays the items out in an auto-fitting grid stretched to the width, with an empty-text view below
 * it. Loading and sorting come from ContainerFragment. The adapter is a GridAdapter made in
 * onCreate, and a folder's own orderBy replaces the default sort.
 */
package com.zalvovo.app.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.adapter.GridAdapter;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.views.ViewHolder;

public class GridFragment extends ContainerFragment {
	public int visibilityHomeTab = View.VISIBLE;

	public GridFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate so it exists when ContainerFragment.onActivityCreated attaches it to
		// the grid.
		adapter = new GridAdapter(this, android.R.id.empty);
		AbstractFrame abstractFrame = getAbstractFrame();
		if (abstractFrame instanceof Canvas) {
			// The folder's order replaces the default only when the frame is a Canvas and a Folder
			// and its orderBy is set.
			if (abstractFrame instanceof Folder
					&& ((Folder) abstractFrame).orderBy != null) {
				orderBy = ((Folder) abstractFrame).orderBy;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		layoutType = Layout.LAYOUT_GRID;
		LinearLayout layoutFrame = new LinearLayout(activity);
		FrameLayout.LayoutParams paramsLayout = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		layoutFrame.setLayoutParams(paramsLayout);
		layoutFrame.setOrientation(LinearLayout.VERTICAL);

		containerView = new GridView(activity);
		LinearLayout.LayoutParams paramsGridView = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// AUTO_FIT lets the column count follow the width, and spare space widens the columns.
		// Spacing is 20 across and 30 down, before density scaling.
		containerView.setLayoutParams(paramsGridView);
		((GridView) containerView).setNumColumns(GridView.AUTO_FIT);
		((GridView) containerView)
				.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		((GridView) containerView).setHorizontalSpacing(App.densitised(20));
		((GridView) containerView).setVerticalSpacing(App.densitised(30));
		layoutFrame.addView(containerView);

		// set empty list item
		LinearLayout.LayoutParams paramsEmtpyText = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the empty text take the space the grid leaves, centred horizontally.
		paramsEmtpyText.weight = 1;
		paramsEmtpyText.gravity = Gravity.CENTER_HORIZONTAL;
		emptyListTextView = ViewHolder.getEmptyTextView(context,
				paramsEmtpyText);
		layoutFrame.addView(emptyListTextView);

		return layoutFrame;
	}

	/**
	 * getNumColumns needs Honeycomb. On older versions, or without a grid, the answer is fixed at
	 * 2.
	 */
	@SuppressLint("NewApi")
	public int getNumberOfColumns() {
		if (containerView != null && App.availableInAPI(Build.VERSION_CODES.HONEYCOMB))
			return ((GridView) containerView).getNumColumns();
		else
			return 2;
	}

}
