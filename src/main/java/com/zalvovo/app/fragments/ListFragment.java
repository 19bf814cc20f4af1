/*
 * Shows the items in a ListView with an empty-text view laid over it. The DataAdapter is built by
 * reflection so a Canvas frame's item can be passed to its constructor. After ContainerFragment
 * wires the list, header and footer frames are added as fixed views and the adapter is set again.
 * The divider comes from the frame's item, or else the root canvas. Back presses are absorbed
 * inside a MapListViewPagerFragment.
 */
package com.zalvovo.app.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.adapter.DataAdapter;
import com.zalvovo.app.initialisation.Canvas;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.Item;
import com.zalvovo.app.initialisation.Layout;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.views.ViewHolder;

public class ListFragment extends ContainerFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set adapter
		AbstractFrame abstractFrame = getAbstractFrame();
		if (abstractFrame instanceof Canvas) {
			// The two arrays match one to one: this fragment, android.R.id.empty and the canvas
			// item, in that order.
			adapter = Reflection.newInstance(
					context,
					DataAdapter.class,
					new Class<?>[] { MasterFragment.class, int.class,
							Item.class },
					new Object[] { this, android.R.id.empty,
							((Canvas) abstractFrame).item });
			if (abstractFrame instanceof Folder
					&& ((Folder) abstractFrame).orderBy != null) {
				orderBy = ((Folder) abstractFrame).orderBy;
			}
		} else {
			// Without a Canvas there is no item to pass, so the two-argument form is used.
			adapter = Reflection.newInstance(context, DataAdapter.class,
					new Class<?>[] { MasterFragment.class, int.class },
					new Object[] { this, android.R.id.empty });
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		layoutType = Layout.LAYOUT_LIST;
		FrameLayout layoutFrame = new FrameLayout(context);

		// listview
		FrameLayout.LayoutParams paramsListView = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		containerView = ViewHolder.getListView(context, paramsListView);
		layoutFrame.addView(containerView);

		FrameLayout.LayoutParams paramsEmptyTextView = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// The margins are 60 raw pixels on each side, not density-scaled.
		paramsEmptyTextView.setMargins(60, 0, 60, 0);
		emptyListTextView = ViewHolder.getEmptyTextView(context,
				paramsEmptyTextView);
		emptyListTextView.setGravity(Gravity.CENTER_HORIZONTAL);
		emptyListTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		layoutFrame.addView(emptyListTextView);
		return layoutFrame;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// ContainerFragment has already set the adapter. It is set again below, after the header
		// and footer views are added, so the list includes them.
		if (containerView != null && adapter != null) {
			AbstractFrame abstractFrame = getAbstractFrame();
			if (abstractFrame instanceof Frame) {
				// Header and footer frames become views built by adapter.getView and are marked
				// selectable. loadItems leaves them out of the rows, so they are not shown twice.
				for (AbstractFrame i : ((Frame) abstractFrame).getChildren()) {
					if (i instanceof Frame) {
						if (((Frame) i).isHeader) {
							((ListView) containerView).addHeaderView(
									adapter.getView(i), i, true);
						} else if (((Frame) i).isFooter) {
							((ListView) containerView).addFooterView(
									adapter.getView(i), i, true);
						}
					}
				}
			}

			((ListView) containerView).setAdapter(adapter);
			// use transparent selector - deactivates selector
			((ListView) containerView)
					.setSelector(android.R.color.transparent);

			// The divider comes from the frame's own Canvas item when there is one, and a Folder's
			// emptyText then replaces the empty message. Otherwise it comes from the root of the
			// frame's tree, or the activity's root canvas, when that canvas has an item.
			if (abstractFrame instanceof Canvas
					&& ((Canvas) abstractFrame).item != null) {
				((ListView) containerView)
						.setDivider(((Canvas) abstractFrame).item
								.getSeparatorColor());
				if (emptyListTextView != null
						&& abstractFrame instanceof Folder) {
					emptyListTextView.setText(((Folder) abstractFrame).emptyText);
				}
			} else {
				Canvas canvas = null;
				AbstractFrame root = abstractFrame;
				if (root != null)
					root = root.getRoot();

				if (root instanceof Canvas)
					canvas = (Canvas) root;
				if (canvas == null && activity instanceof MainFragmentActivity) {
					canvas = ((MainFragmentActivity) activity).getRootCanvas();
				}
				if (canvas != null && canvas.item != null) {
					((ListView) containerView).setDivider(canvas.item
							.getSeparatorColor());
				}
			}

			((ListView) containerView).setDividerHeight(1);
			((ListView) containerView).setHeaderDividersEnabled(true);
			((ListView) containerView).setFooterDividersEnabled(true);

		}
	}

	@Override
	public boolean onBackPressed() {
		// if parent viewpager fragment element is MapList, do not process
		// on back pressed
		if (getViewPagerFragmentParent() instanceof MapListViewPagerFragment) {
			// Returns true at once, so the superclass's back handling does not run.
			return true;
		}

		return super.onBackPressed();
	}

}
