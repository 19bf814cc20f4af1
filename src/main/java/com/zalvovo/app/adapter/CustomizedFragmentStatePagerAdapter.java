/*
 * Backs a CustomViewPager with a stack of MasterFragment pages, where a fragment's index in the
 * stack is its pager position. Fragments are never removed from the FragmentManager:
 * instantiateItem hides the fragment recorded as current and shows or adds the requested one in
 * one pending transaction, animated according to the animation field, and finishUpdate commits and
 * runs it. The replaceFragment overloads record the outgoing fragment and animation, edit the
 * stack, wrap that in startUpdate/finishUpdate and then call notifyDataSetChanged. The pager then
 * re-reads positions, and instantiateItem uses the recorded state.
 */
package com.zalvovo.app.adapter;

import android.os.Parcelable;
import android.support.v4.app.FixedFragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovo.app.App;
import com.zalvovo.app.Stack;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Customized FragmentStatePagerAdapter to our needs
 * 
 */
public class CustomizedFragmentStatePagerAdapter extends FixedFragmentStatePagerAdapter implements PagerAdapterInterface {

	private static final String TAG = CustomizedFragmentStatePagerAdapter.class.getSimpleName();
	/**
	 * Read once when the class loads and only gates the verbose log in instantiateItem.
	 */
	private static final boolean DEBUG = App.isDebugging();
	private final FragmentManager mFragmentManager;
	/**
	 * Shared between instantiateItem and finishUpdate: created lazily on the first added item of
	 * an update pass and set back to null after commit, so each pass gets a new transaction.
	 */
	private FragmentTransaction mCurTransaction = null;
	/**
	 * Source of all pages: getCount, getItem and getItemPosition read it. destroy sets it to null,
	 * so no other method may be called after destroy.
	 */
	private Stack<MasterFragment> fragmentStack = new Stack<>();
	private MasterFragment mCurrentPrimaryItem = null;
	/**
	 * Transition applied by the next instantiateItem. Starts as LEFT_SHIFT and is overwritten by
	 * setAnimation and by every five-argument replaceFragment call.
	 */
	private AnimationType animation = AnimationType.LEFT_SHIFT;
	/**
	 * Fragment hidden by the next instantiateItem; only the five-argument replaceFragment sets it.
	 * While it is null, pages are shown or added with no hide and no custom animation.
	 */
	private MasterFragment currentFragment;
	private final CustomViewPager viewPager;

	/**
	 * Zalvovo Adapter
	 * 
	 * @param fm - FragmentManager
	 */
	public CustomizedFragmentStatePagerAdapter(FragmentManager fm, CustomViewPager customViewPager) {
		super(fm);
		mFragmentManager = fm;
		viewPager = customViewPager;
	}

	/**
	 * The Start animation (if finished update is called)
	 * 
	 * @param animation - The animation type
	 */
	public void setAnimation(AnimationType animation) {
		this.animation = animation;
	}

	@Override
	public MasterFragment getItem(int position) {
		MasterFragment fragment = null;

		// A position past the end gives null instead of an exception, e.g. stack size 2 and
		// position 2.
		if(fragmentStack.size() > position) {
			fragment = fragmentStack.getItem(position);
		}
		return fragment;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The superclass creates or restores the fragment through getItem; the cast requires every
		// page to be a MasterFragment.
		MasterFragment f = (MasterFragment) super.instantiateItem(container, position);

		if(f == null) {
			f = null;
		} else {
			if(DEBUG) Log.v(TAG, "Adding item #" + position + ": f=" + f);
			if(mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}

			//Do the general hiding
			if(currentFragment != null) {

				// NO_ANIMATION_REMOVE_FRAGMENT_AND_STACK has no case here and falls through to the
				// left-shift animations.
				switch(animation) {
					case NO_ANIMATION_HIDE_FRAGMENT_REMOVE_STACK:
					case NO_ANIMATION:
					{
						mCurTransaction.setCustomAnimations(0, 0);
					} break;
					case RIGHT_SHIFT:
					{
						mCurTransaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
					} break;
					case LEFT_SHIFT:
					default:
					{
						mCurTransaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
					} break;
				}

				// Hiding instead of removing keeps the previous fragment's view and state alive,
				// which matches the empty destroyItem.
				mCurTransaction.hide(currentFragment);
			}

			List<Fragment> fragments = mFragmentManager.getFragments();
			// A fragment the manager already holds is only shown again; otherwise it is added to
			// the pager container under its own tag. The null check covers a manager with no
			// fragments yet.
			if((fragments != null) && fragments.contains(f)) {
				mCurTransaction.show(f);
			} else {
				mCurTransaction.add(container.getId(), f, f.getFragmentTag());
			}
			f.setUserVisibleHint(true);
		}

		return f;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.view.PagerAdapter#setPrimaryItem(android.view.ViewGroup, int, java.lang.Object)
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		MasterFragment fragment = (MasterFragment) object;
		// Only the primary page's fragment has its menu visible; the previous primary one is
		// switched off first.
		if(fragment != mCurrentPrimaryItem) {
			if(mCurrentPrimaryItem != null) {
				mCurrentPrimaryItem.setMenuVisibility(false);
			}
			if(fragment != null) {
				fragment.setMenuVisibility(true);
			}
			mCurrentPrimaryItem = fragment;
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.view.PagerAdapter#finishUpdate(android.view.ViewGroup)
	 */
	@Override
	public void finishUpdate(ViewGroup container) {
		if(mCurTransaction != null) {
			// commitAllowingStateLoss does not throw when state is already saved, but the change
			// may then be lost on restore. executePendingTransactions runs it at once, so the
			// fragment views exist before the pager lays them out.
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A page view belongs to the fragment whose root view is that exact instance.
		return (((Fragment) object).getView() == view);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.FixedFragmentStatePagerAdapter#saveState()
	 */
	@Override
	public Parcelable saveState() {
		return super.saveState();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.FixedFragmentStatePagerAdapter#restoreState(android.os.Parcelable, java.lang.ClassLoader)
	 */
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		super.restoreState(state, loader);
	}

	@Override
	public void addFragment(MasterFragment fragment) {
		fragmentStack.add(fragment);
	}

	@Override
	public int getCurrentPosition() {
		// -1 means no pager; getCurrentFragment then returns null.
		return viewPager != null ? viewPager.getCurrentItem() : -1;
	}

	@Override
	public int getItemPosition(Object object) {
		int position = fragmentStack.indexOfAtBottom((MasterFragment) object);
		// A negative index makes the pager drop the page (POSITION_NONE); any other value is its
		// index in the stack.
		if(position < 0) { return POSITION_NONE; }
		return position;
	}

	@Override
	public int getCount() {
		return fragmentStack.size();
	}

	public MasterFragment getCurrentFragment() {
		int currentPosition = getCurrentPosition();
		return currentPosition >= 0 ? getItem(currentPosition) : null;
	}

	@Override
	public ArrayList<MasterFragment> getFragments() {
		return fragmentStack.getItems();
	}

	@Override
	public boolean canGoBack(int position) {
		return fragmentStack.canGoBack(position);
	}

	@Override
	public MasterFragment[] replaceFragment(int position, AnimationType animation) {
		MasterFragment[] fragments = null; // [oldFrag, newFrag]
		// Only acts when canGoBack(position) holds; otherwise returns null. The old fragment comes
		// from getItem(position), the new one from getSecondItem(position), and the replacement
		// always uses fromBottomToTop false.
		if(canGoBack(position)) {
			MasterFragment oldFragment = fragmentStack.getItem(position);
			MasterFragment newFragment = fragmentStack.getSecondItem(position);
			replaceFragment(oldFragment, newFragment, animation, false);

			fragments = new MasterFragment[] { oldFragment, newFragment };
		}

		return fragments;
	}

	@Override
	public void replaceFragment(MasterFragment replaceFragment, MasterFragment replaceWithFragment, boolean fromBottomToTop) {
		// true selects NO_ANIMATION, which adds the new fragment; false selects LEFT_SHIFT.
		AnimationType animation = fromBottomToTop ? AnimationType.NO_ANIMATION : AnimationType.LEFT_SHIFT;
		replaceFragment(replaceFragment, replaceWithFragment, animation, fromBottomToTop);

	}

	@Override
	public void replaceFragment(MasterFragment replaceFragment, MasterFragment replaceWithFragment, AnimationType animation, boolean fromBottomToTop) {

		// The stack edit sits between startUpdate and finishUpdate. notifyDataSetChanged
		// afterwards makes the pager call getItemPosition and instantiateItem against the edited
		// stack.
		startUpdate(viewPager);
		replaceFragment(replaceFragment, replaceWithFragment, animation, fromBottomToTop, true);
		finishUpdate(viewPager);

		notifyDataSetChanged();
	}

	/**
	 * Replace a fragment in the stack
	 * 
	 * @param from
	 * @param to
	 * @param animation
	 * @param fromBottomToTop
	 */
	@Override
	public void replaceFragment(MasterFragment from, MasterFragment to, AnimationType animation, boolean fromBottomToTop, boolean savedStackState) {
		Stack<MasterFragment> stack = !fromBottomToTop ? fragmentStack : fragmentStack;

		// Recorded so that the next instantiateItem hides this fragment.
		currentFragment = from;
		int position = stack.indexOf(from);
		this.animation = animation;

		// RIGHT_SHIFT and NO_ANIMATION_HIDE_FRAGMENT_REMOVE_STACK remove from only when it is
		// found. NO_ANIMATION adds to at from's index with no check, so a missing from passes -1.
		// Every other type adds only when 0 <= index <= size; otherwise it logs. Example: stack
		// [A, B] and from B gives index 1, so add(1, to).
		switch(animation) {

			case NO_ANIMATION_HIDE_FRAGMENT_REMOVE_STACK:
			case RIGHT_SHIFT: {
				if(position >= 0) { fragmentStack.remove(position, from); }
			} break;

			case NO_ANIMATION: {
				fragmentStack.add(position, to);
			} break;

			default: {
				if(position >= 0 && position <= fragmentStack.size()) {
					fragmentStack.add(position, to);
				} else {
					CustomLog.e(TAG, "Unable to add newFragment: "+to.getTitle()+"Array Index Out Of BoundsException..");
				}
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public void destroy() {
		if(fragmentStack != null) {
			fragmentStack.clear();
			fragmentStack = null;
		}
		mCurrentPrimaryItem = null;
	}

}
