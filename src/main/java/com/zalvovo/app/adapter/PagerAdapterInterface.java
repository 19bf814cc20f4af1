package com.zalvovo.app.adapter;

import android.view.ViewGroup;

import com.zalvovo.app.fragments.MasterFragment;

import java.util.ArrayList;

/**
 * The Interface for a ViewPagerAdapter
 * 
 */
public interface PagerAdapterInterface {

    /** Animation - final mode */
	public static enum AnimationType {
		/** NO animation */
		NO_ANIMATION,
		/** Left shift */
		LEFT_SHIFT,
		/** Right shift*/
		RIGHT_SHIFT,
		/** No animation, hide fragment and then remove from stack */
		NO_ANIMATION_HIDE_FRAGMENT_REMOVE_STACK,
		/** No animation, remove fragment and then remove from stack */
		NO_ANIMATION_REMOVE_FRAGMENT_AND_STACK;
	}

	/**
	 * This matches PagerAdapter's signature, so the adapter's inherited startUpdate and
	 * finishUpdate satisfy it.
	 */
	public void startUpdate(ViewGroup container);
	
	/**
	 * Adding changes getCount right away. Call notifyDataSetChanged afterwards so the pager sees
	 * the change.
	 */
	public void addFragment(MasterFragment fragment);
	
	public int getCurrentPosition();
	
	public int getCount();
	
	public MasterFragment getCurrentFragment();

	public MasterFragment getItem(int position);
	
	public ArrayList<MasterFragment> getFragments();
	
	public boolean canGoBack(int position);
	
	/**
	 * Replace a fragment in the stack
	 * 
	 * @param from
	 * @param to
	 * @param fromBottomToTop
	 */
	public void replaceFragment(MasterFragment from, MasterFragment to, boolean fromBottomToTop);
	
	/**
	 * Replace a fragment in the stack
	 * 
	 * @param from
	 * @param to
	 * @param animation
	 * @param fromBottomToTop
	 */
	public void replaceFragment(MasterFragment from, MasterFragment to, AnimationType animation, boolean fromBottomToTop);
	
	/**
	 * Replace a fragment in the stack
	 * 
	 * @param from
	 * @param to
	 * @param animation
	 * @param fromBottomToTop
	 * @param savedStackState - Whether to save the stack state or not
	 */
	public void replaceFragment(MasterFragment from, MasterFragment to, AnimationType animation, boolean fromBottomToTop, boolean savedStackState);
	
	/**
	 * Replace a fragment in the stack
	 * 
	 * @param position
	 * @param animation
	 * @return
	 */
	public MasterFragment[] replaceFragment(int position, AnimationType animation);
	
	
	public void finishUpdate(ViewGroup container);
	
	/**
	 * Call this after changing the stack so the pager reads getCount and the item positions again.
	 */
	public void notifyDataSetChanged();
	
	public void destroy();
}
