package android.support.v4.app;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Pages fragments and keeps the state of each page (a {@link Fragment.SavedState} per position) while its fragment is
 * gone, so that the fragment given again for that position starts from it.
 * <p>
 * Unlike the support library's FragmentStatePagerAdapter, {@link #instantiateItem(ViewGroup, int)} does not add the
 * fragment: it returns {@link #getItem(int)} (null when there is none) with its saved state applied, and the subclass
 * adds or shows it in its own transaction.
 */
public abstract class FixedFragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	private FragmentTransaction mCurTransaction = null;
	private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private Fragment mCurrentPrimaryItem = null;

	public FixedFragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/**
	 * The fragment of a page; null when the position has none.
	 */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = getItem(position);
		if (fragment != null) {
			// A saved state can only be given to a fragment that is not active in a FragmentManager.
			if (fragment.mIndex < 0 && position < mSavedState.size() && mSavedState.get(position) != null) {
				fragment.setInitialSavedState(mSavedState.get(position));
				mSavedState.set(position, null);
			}
			while (mFragments.size() <= position) {
				mFragments.add(null);
			}
			mFragments.set(position, fragment);
		}
		return fragment;
	}

	/**
	 * Saves the state of the page's fragment and removes the fragment.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (mCurTransaction == null) {
			mCurTransaction = mFragmentManager.beginTransaction();
		}
		while (mSavedState.size() <= position) {
			mSavedState.add(null);
		}
		mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
		if (position < mFragments.size()) {
			mFragments.set(position, null);
		}
		mCurTransaction.remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mCurrentPrimaryItem) {
			if (mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
				mCurrentPrimaryItem.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitNowAllowingStateLoss();
			mCurTransaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	/**
	 * The saved states of the pages, including those of the fragments still shown; null when there are none.
	 */
	@Override
	public Parcelable saveState() {
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			if (fragment != null && fragment.isAdded()) {
				while (mSavedState.size() <= i) {
					mSavedState.add(null);
				}
				mSavedState.set(i, mFragmentManager.saveFragmentInstanceState(fragment));
			}
		}
		if (mSavedState.isEmpty()) {
			return null;
		}
		Bundle state = new Bundle();
		state.putParcelableArray("states", mSavedState.toArray(new Fragment.SavedState[mSavedState.size()]));
		return state;
	}

	/**
	 * Takes back the saved states of the pages. Their bundles are unparcelled with loader, so that they can hold the
	 * app's own Parcelables.
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		mSavedState.clear();
		mFragments.clear();
		if (state != null) {
			Bundle bundle = (Bundle) state;
			bundle.setClassLoader(loader);
			for (Parcelable parcelable : bundle.getParcelableArray("states")) {
				Fragment.SavedState savedState = (Fragment.SavedState) parcelable;
				if (savedState != null) {
					savedState.mState.setClassLoader(loader);
				}
				mSavedState.add(savedState);
			}
		}
	}
}
