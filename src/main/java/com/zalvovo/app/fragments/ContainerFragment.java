/*
 * Shows the frame's child items in an AbsListView through a DataAdapter. Subclasses create the
 * view and the adapter before onActivityCreated connects them. loadItems gathers the items from a
 * folder's paths, a folder's children or a frame's children. loadChangedItems puts them into the
 * adapter, sorted by orderBy, but only when itemsChanged reports a difference. This reload runs on
 * activity creation, on resume, on refresh and on activation; once onDestroy has nulled the
 * adapter, it does nothing.
 */
package com.zalvovo.app.fragments;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvovo.app.App;
import com.zalvovo.app.OnItemClick;
import com.zalvovo.app.adapter.DataAdapter;
import com.zalvovo.app.initialisation.Directory;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.OrderBy;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.utils.comparators.ItemComparator;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.CustomWebView;

import java.util.ArrayList;
import java.util.List;

public abstract class ContainerFragment extends MasterFragment {

	protected AbsListView containerView;
	protected TextView emptyListTextView;
	public DataAdapter adapter;
	/**
	 * Default sort keys joined by a space. A subclass may replace them with its folder's orderBy.
	 * onDestroy sets this to null, which turns sorting off.
	 */
	protected OrderBy orderBy = new OrderBy("priorityAscending" + " " + "dateAscending");

	private void setBadge(int badgeCount) {
	}

	protected void setBadge() {
		int badgeCount = 0;
		for (int index = 0; index < adapter.getCount(); index++) {
			if (adapter.getItem(index) instanceof Metadata) {
			}
		}
		setBadge(badgeCount);
	}

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// GridFragment and ListFragment set both of these in onCreate and onCreateView. If either
		// is missing, none of the wiring below runs and no items load here.
		if (containerView != null && adapter != null) {
			// hide underline at top and bottom
			if (App.availableInAPI(Build.VERSION_CODES.GINGERBREAD))
				containerView.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);

			containerView.setAdapter(adapter);
			containerView.setHorizontalScrollBarEnabled(false);
			containerView.setVerticalScrollBarEnabled(false);

			// item click listener

			containerView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Every click goes to the shared OnItemClick handler with the adapter
							// item, this fragment and the clicked view.
							OnItemClick.getInstance().onItemClicked(
									parent.getItemAtPosition(position),
									ContainerFragment.this, view);
						}
					});
			containerView.setRecyclerListener(new AbsListView.RecyclerListener() {
				public void onMovedToScrapHeap(View view) {
					// maxMemory is in bytes, so cacheSize is the heap limit in kilobytes. used is
					// that limit minus App.calcAvailableMemory. Both values are only logged.
					long cacheSize = (Runtime.getRuntime().maxMemory() / 1024);
					long used = (Runtime.getRuntime().maxMemory() / 1024) - App.calcAvailableMemory();
					CustomLog.i(TAG, "Used Memory: " + used + "/" + cacheSize);
					// When a row view moves to the scrap heap, the drawables of its badge and
					// arrow views, found by tag, are dropped. Views without those tags are left
					// alone.
					ImageView iv = (ImageView) view.findViewWithTag("badgeImageView");
					if (iv != null) {
						iv.setImageDrawable(null);
					}
					ImageView ivArrow = (ImageView) view.findViewWithTag("arrowImageView");
					if (ivArrow != null) {
						ivArrow.setImageDrawable(null);
					}
				}
			});

			if (emptyListTextView != null) {
				// set empty list text view if specified
				AbstractFrame abstractFrame = getAbstractFrame();
				// Only a Frame can supply custom empty text. For other frames, or when emptyText
				// is null, the view keeps the text its subclass gave it.
				if (abstractFrame instanceof Frame) {
					if (((Frame) abstractFrame).emptyText != null) {
						emptyListTextView
								.setText(((Frame) abstractFrame).emptyText);
					}
				}
				containerView.setEmptyView(emptyListTextView);
			}

			// registerForContextMenu installs this fragment as the list's context-menu listener,
			// and onDestroy removes it again.
			registerForContextMenu(containerView);
			loadChangedItems();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clicks are re-enabled on every resume, and the reload then picks up items that changed
		// while the fragment was paused.
		if (containerView != null)
			containerView.setClickable(true);
		loadChangedItems();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// remove references
		emptyListTextView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The adapter is destroyed and nulled first, so any later refresh or resume finds no
		// adapter and loads nothing.
		if (adapter != null) {
			adapter.destroy();
			adapter = null;
		}

		if (containerView != null) {
			// remove listeners
			containerView.setOnItemClickListener(null);
			containerView.setRecyclerListener(null);
			containerView.setOnCreateContextMenuListener(null);
			// Only the children attached at this moment are visited, and each CustomWebView among
			// them is destroyed explicitly.
			for (int i = 0; i < containerView.getChildCount(); ++i) {
				View view = containerView.getChildAt(i);
				if (view instanceof CustomWebView) {
					((CustomWebView) view).destroy();
				}
			}
			// remove references
			containerView = null;
		}
		orderBy = null;

		super.onDestroy();
	}

	/**
	 * The adapter is touched only when itemsChanged reports a difference. The steps are: clear,
	 * add all, sort with an ItemComparator built from orderBy, then a single notifyDataSetChanged.
	 */
	private void loadChangedItems() {
		if (adapter != null) {
			ArrayList<Object> items = loadItems();
			if (itemsChanged(items)) {
				adapter.clear();
				adapter.addItemList(items);

				// sort items
				if (orderBy != null) {
					adapter.sort(new ItemComparator(orderBy));
				}

				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Appends the items as given, without sorting or notifying. A null list only logs an error.
	 * The adapter must be non-null, which it is not after onDestroy.
	 */
	protected void addItems(List<?> items) {
		if (items == null) {
			CustomLog.e(TAG, "Items is null");
		} else {
			for (Object obj : items) {
				adapter.add(obj);
			}
		}
	}

	/**
	 * The source depends on the frame type. A Folder with paths goes through loadSams. A Folder
	 * without paths gives its children, if it has any. A Frame gives its children except header
	 * and footer frames, which ListFragment adds as separate views. Any other frame, or none,
	 * yields an empty list.
	 */
	protected ArrayList<Object> loadItems() {
		ArrayList<Object> items = new ArrayList<Object>();
		AbstractFrame abstractFrame = getAbstractFrame();
		if (abstractFrame instanceof Folder) {
			if (((Folder) abstractFrame).paths != null) {
				// create children based on paths
				items.addAll(loadSams((Folder) abstractFrame));
			} else {
				if (((Folder) abstractFrame).hasChildren()) {
					items.addAll(((Folder) abstractFrame).getChildren());
				}
			}
		} else if (abstractFrame instanceof Frame) {
			for (AbstractFrame databaseElement : ((Frame) abstractFrame)
					.getChildren()) {
				if (databaseElement instanceof Frame) {
					if (((Frame) databaseElement).isHeader
							|| ((Frame) databaseElement).isFooter) {
						continue;
					}
				}
				items.add(databaseElement);
			}
		}
		return items;
	}

	/**
	 * For a HIERARCHICAL folder, each path string becomes one Directory, so two paths give two
	 * items. Every other representation returns the folder's children and ignores paths. A null
	 * folder gives an empty list.
	 */
	protected ArrayList<AbstractFrame> loadSams(Folder folder) {
		ArrayList<AbstractFrame> samList = new ArrayList<AbstractFrame>();
		if (folder != null) {
			switch (folder.representation) {
			case HIERARCHICAL: {
				String[] paths = folder.paths
						.toArray(new String[folder.paths.size()]);
				for (String path : paths) {
					samList.add(new Directory(path));
				}
			}
				break;
			default: {
				samList.addAll(folder.getChildren());
			}
				break;
			}
		}

		return samList;
	}

	@Override
	public void refresh() {
		loadChangedItems();
	}

	@Override
	public void reset() {
		if (adapter != null)
			adapter.clear();
	}

	/**
	 * Reports a change unless three things hold: the adapter exists, the sizes match and every new
	 * item is already present. Only then does the superclass's metadataChanged decide. For
	 * example, current [a, b] against new [b, a] removes nothing, so order alone is no change. New
	 * [a, c] loses c, so it counts as a change.
	 */
	public boolean itemsChanged(ArrayList<Object> newItems) {
		boolean changed = true;

		if (adapter != null) {
			int currentListSize = adapter.getCount();
			int newListSize = newItems.size();
			if (currentListSize == newListSize) {
				// list sizes are equal

				// copy items of new array list
				ArrayList<Object> newItemsCopy = new ArrayList<Object>();
				for (int i = 0; i < newItems.size(); ++i) {
					newItemsCopy.add(newItems.get(i));
				}
				// get current items
				ArrayList<Object> currentItems = new ArrayList<Object>();
				for (int i = 0; i < currentListSize; ++i) {
					currentItems.add(adapter.getItem(i));
				}

				// keep only the copied items that are also current items
				boolean modified = newItemsCopy.retainAll(currentItems);
				if (!modified) {
					// list has not changed (no items removed)
					changed = super.metadataChanged();
				}
			}
		}
		return changed;
	}

	public AbsListView getContainerView() {
		return containerView;
	}

	@Override
	public void onFragmentActive() {
		super.onFragmentActive();
		// Items are reloaded every time the fragment becomes active.
		refresh();
	}
}
