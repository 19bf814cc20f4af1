/*
 * Adds a plain SearchView menu item with id 0, built on the action bar's themed context, before
 * handing the menu to the inherited onPrepareOptionsMenu.
 */
package com.zalvovo.app.fragments;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

public class PlacemarkListMapFragment extends MapListViewPagerFragment {

	String TAG = getClass().getName();

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {

		Log.i(TAG, "onPRepare of PlacemarkListMapFragment called");

		SearchView searchView = new SearchView(activity.getSupportActionBar()
				.getThemedContext());
		final MenuItem searchItem = menu.add(0, 0, 0, "SearchView");
		MenuItemCompat.setActionView(searchItem, searchView);

		super.onPrepareOptionsMenu(menu);

	}

}
