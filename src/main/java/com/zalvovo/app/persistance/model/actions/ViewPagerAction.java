/*
 * Switches a ViewPagerFragment's pager to the page that holds that same fragment in its adapter's
 * list. isValid allows the action only when a child frame is given, the pager has at least two
 * fragments and one is current.
 */
package com.zalvovo.app.persistance.model.actions;

import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public class ViewPagerAction extends AbstractAction {
	public ViewPagerAction() {
		super(null);
	}

	@Override
	public boolean execute(MasterFragment fragment, AbstractFrame child) {
		boolean executed = false;

		// Any other fragment type, or a null child, leaves the pager untouched and returns false.
		if (child != null && fragment instanceof ViewPagerFragment) {
			PagerAdapterInterface adapter = ((ViewPagerFragment) fragment).getViewPagerAdapter();
			int position = 0;

			// The index counts the adapter fragments before the one identical to this fragment; if
			// it is not in the list, position ends equal to the list size, e.g. 3 for three other
			// pages.
			for (MasterFragment f : adapter.getFragments()) {
				if (f == fragment) {
					break;
				}

				position++;
			}

			((ViewPagerFragment) fragment).getViewPager().setCurrentItem(position);
			executed = true;
		}

		return executed;
	}

	@Override
	public boolean isValid(MasterFragment fragment, AbstractFrame child) {
		boolean valid = false;

		if (child != null && fragment instanceof ViewPagerFragment) {
			int count = ((ViewPagerFragment) fragment).getFragments().size();

			// A single page has nowhere to switch to, so fewer than two fragments make the action
			// invalid.
			if (count >= 2) {
				MasterFragment currentFragment = ((ViewPagerFragment) fragment).getCurrentFragment();

				if (currentFragment != null) {
					valid = true;
				}
			}
		}

		return valid;
	}
}
