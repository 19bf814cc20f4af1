/*
 * Wraps a SearchView built from the action bar's themed context, starting collapsed with the
 * search hint, and exposes setters that forward to it. Each setter skips its work when the view is
 * null.
 */
package com.zalvovo.app.persistance.model.actions;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.zalvovo.app.App;
import com.zalvovo.app.zalvovo_app.R;

public class SearchViewAction extends AbstractAction {
	private SearchView searchView;

	public SearchViewAction(ActionBar menuItem) {
		this.searchView = new SearchView(menuItem.getThemedContext());
		this.searchView.setIconified(true);
		this.searchView.setQueryHint(App.getStringResource(R.string.lbl_search));
	}

	public void setIconified(boolean bSetIconified) {
		if (searchView != null)
			searchView.setIconified(bSetIconified);
	}

	public void setQueryHint(int pId) {
		if (searchView != null)
			searchView.setQueryHint(App.getStringResource(pId));
	}

	/**
	 * Looks up the query text field by R.id.search_src_text and casts it to AutoCompleteTextView;
	 * the argument goes straight to setTextColor.
	 */
	public void setTextColor(int resId) {
		if (searchView != null) {
			AutoCompleteTextView editText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
			editText.setTextColor(resId);
		}
	}

	/**
	 * Uses the same text field lookup and cast as setTextColor, passing the argument straight to
	 * setHintTextColor.
	 */
	public void setHintTextColor(int resId) {
		if (searchView != null) {
			AutoCompleteTextView editText = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
			editText.setHintTextColor(resId);
		}
	}

	public void setOnQueryTextListener(SearchView.OnQueryTextListener pOnQueryListener) {
		if (searchView != null)
			searchView.setOnQueryTextListener(pOnQueryListener);
	}

	/**
	 * The listener is attached only when the close button view is found and is an ImageView.
	 */
	public void setOnCancelClickListener(View.OnClickListener listener) {
		if(searchView != null) {
			View cancelBtn = searchView.findViewById(R.id.search_close_btn);
			if(cancelBtn instanceof ImageView) {
				cancelBtn.setOnClickListener(listener);
			}
		}
	}

}
