/*
 * Builds grid cells in code instead of inflating layouts. A metadata cell is a centred single-line
 * title with its icon drawn below the text. A folder cell is a RelativeLayout with the icon above
 * the title. Metadata icons come from the inherited bitmap cache when present; otherwise an
 * AsyncBitmapTask loads them at the column width. The fragment passed in supplies the context and,
 * for the fallback width, the column count.
 */
package com.zalvovo.app.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.fragments.GridFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.Item;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.utils.AsyncBitmapTask;
import com.zalvovo.app.views.ItalicTextView;
import com.zalvovo.app.views.ViewHolder;

/**
 * Grid-Adapter
 * 
 */
public class GridAdapter extends DataAdapter {

	private MasterFragment fragment;
	private Context context;

	/**
	 * The shorter constructors all chain to the four-argument one, with item defaulting to null
	 * and propageList to false.
	 */
	public GridAdapter(MasterFragment frag, int textViewResourceId) {
		this(frag, textViewResourceId, false);
	}

	public GridAdapter(MasterFragment frag, int textViewResourceId, boolean propageList) {
		this(frag, textViewResourceId, null, propageList);
	}

	public GridAdapter(MasterFragment frag, int textViewResourceId, Item item) {
		this(frag, textViewResourceId, item, false);
	}

	public GridAdapter(MasterFragment frag, int textViewResourceId, Item item, boolean propageList) {
		// Takes the context from the fragment's context field, so the fragment must already hold
		// one.
		super(frag.context, textViewResourceId);
		this.context = frag.context;
		this.fragment = frag;
	}

	@Override
	protected View createMetadataView(Metadata metadata, View convertView, ViewHolder holder, ViewGroup parent, AbsListView.LayoutParams param) {
		// Setting up the textview
		ItalicTextView tv = new ItalicTextView(context);
		tv.setId(App.generateViewId());
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		tv.setLayoutParams(param);

		// Measure the actual width of the textview
		tv.measure(0, 0);
		// measure(0, 0) uses UNSPECIFIED specs, so this is the view's wanted width before any text
		// is set, and it can be 0.
		int columnWidth = tv.getMeasuredWidth();
		if(columnWidth <= 0) {
			// Fall back to half of a column of the screen width
			DisplayMetrics displayMetrics = App.getDisplayMetrics();
			// Integer division, e.g. 1080 px over 3 columns gives 360, halved to 180. The cast
			// requires the fragment to be a GridFragment.
			columnWidth = (displayMetrics.widthPixels / (((GridFragment) fragment).getNumberOfColumns()) / 2);
		}

		tv.setText(metadata.getMetadataValue(Metadata.Item.TITLE));	
		// The measured or fallback width is passed to the loader as the icon's maximum size.
		setIcon(metadata.getSamIcon(), tv, columnWidth);

		return tv;
	}

	@Override
	protected View createFolder(Folder folder, View convertView, ViewHolder viewHolder, ViewGroup parent) {
		RelativeLayout rl = new RelativeLayout(getContext());
		rl.setId(App.generateViewId());
		AbsListView.LayoutParams rlParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
		rl.setLayoutParams(rlParams);

		// set up iconview
		final ImageView iconView = new ImageView(context);
		// A generated id is needed because the title's BELOW rule refers to the icon by id.
		iconView.setId(App.generateViewId());
		RelativeLayout.LayoutParams paramsIcon = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		paramsIcon.addRule(RelativeLayout.CENTER_HORIZONTAL);
		rl.addView(iconView, paramsIcon);

		// set up title
		final ItalicTextView tv = new ItalicTextView(context);
		tv.setId(App.generateViewId());

		RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The title sits under the icon and against the cell bottom; the cell wraps both.
		paramsTitle.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		paramsTitle.addRule(RelativeLayout.BELOW, iconView.getId());

		rl.addView(tv, paramsTitle);

		// set data
		iconView.setImageDrawable(App.getDrawableResource(folder.getIcon()));
		tv.setText(folder.getTitle());

		return rl;
	}

	/**
	 * Sets the icon to the view
	 * 
	 * @param icon
	 * @param column
	 * @param maxSize
	 */
	private void setIcon(String icon, ItalicTextView column, int maxSize) {
		// With no icon name or no view, nothing is drawn and no task starts.
		if(icon != null && column != null) {
			BitmapDrawable bmp = getCachedBitmap(icon);

			if(bmp != null) {
				// The cached drawable goes in the bottom slot. This variant uses the drawable's
				// existing bounds instead of setting them.
				column.setCompoundDrawables(null, null, null, bmp);
			} else {
				System.out.println();

				AsyncBitmapTask task = new AsyncBitmapTask(column, item, maxSize) {
					@Override
					protected void onPostExecute(BitmapDrawable result) {
						super.onPostExecute(result);
						// The bitmap is cached only after loading finishes. Several rows that ask
						// for the same icon before then each start their own task. An icon not
						// found (e.g. not downloaded yet) is not cached.
						if (result != null) {
							GridAdapter.this.addBitmapToCache(icon, result);
						}
					}
				};
				// The icon name is both the task's input and the cache key used when it finishes.
				task.execute(icon);
			}
		}
	}

}
