/*
 * Switches the view pager of the enclosing ViewPagerFragment to a fixed tab index, given at
 * construction, using a smooth scroll.
 */
package com.zalvovo.app.persistance.model.actions;

import android.support.v4.view.ViewPager;

import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

public class MapListSwitchAction extends AbstractAction {
	int tabToSwitchTo;
	
	public MapListSwitchAction(String title, int tabToSwitchFrameLink) {
		this.title = title;
		this.tabToSwitchTo = tabToSwitchFrameLink;
	}
	
	@Override
	public boolean isValid(MasterFragment pFragment, AbstractFrame pFrameChild){
		// Always offered, whether or not a pager is present.
		return true;
	}
	
	@Override
	public boolean execute(MasterFragment pFragment, AbstractFrame pFrameChild) {
		boolean isSuccessful = false;

		// Works only when the fragment sits inside a ViewPagerFragment. Otherwise, or with a null
		// fragment or pager, it returns false.
		if (pFragment != null && ( pFragment.parentFragment instanceof ViewPagerFragment)) {
			ViewPagerFragment lParent = (ViewPagerFragment) pFragment.parentFragment;

			ViewPager lViewPager = lParent.getViewPager();
			if(lViewPager==null)
				return false;
			lViewPager.setCurrentItem(tabToSwitchTo, true);
			isSuccessful = true;
		}
		return isSuccessful;
	}
}
