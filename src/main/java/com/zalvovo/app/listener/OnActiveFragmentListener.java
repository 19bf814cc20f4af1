/*
 * Tracks which ViewPager page is selected and turns each selection into activation callbacks for
 * the fragments registered at the old and new positions. The constructor maps each fragment in the
 * list that implements the nested callback interface to its list index. onPageSelected looks up
 * the listeners for the previous and new positions and fires the immediate inactive and active
 * calls. It then posts the delayed variants to the main looper 800 ms later. The position map can
 * be edited by swapping a listener in its slot or cleared entirely, and currentPosition is updated
 * on every selection.
 */
package com.zalvovo.app.listener;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.zalvovo.app.fragments.FullscreenFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OnActiveFragmentListener implements ViewPager.OnPageChangeListener {

    /**
     * This interface determines which methods for {@link ActiveFragmentListener} are available
     */
    public interface ActiveFragmentListener {

        /**
         * this is triggered always on fragment active
         */
        void onFragmentActive();

        /**
         * this is triggered always on fragment inactive
         */
        void onFragmentInactive();

        /**
         * this is triggered only after a while when fragment became active
         */
        void onFragmentActiveDelayed();

        /**
         * this is triggered only after a while when fragment became inactive
         */
        void onFragmentInactiveDelayed();
    }

    /**
     * Position last passed to onPageSelected; it defaults to 0, so the first selection treats page
     * 0 as the outgoing page.
     */
    private int currentPosition;

    /**
     * contains registered ActiveFragementListeners and their assigned viewPager position
     */
    private Map<ActiveFragmentListener, Integer> activeFragmentListener;

    /**
     * Only fragments implementing ActiveFragmentListener are registered, but the index advances
     * for every fragment so that stored positions match ViewPager positions; e.g. list [A,
     * B(listener), C(listener)] maps B to 1 and C to 2.
     */
    public OnActiveFragmentListener(final ArrayList<MasterFragment> fragmentList) {
        activeFragmentListener = new HashMap<ActiveFragmentListener, Integer>();

        int currentIndex = 0;

        for (MasterFragment fragment : fragmentList) {

            if (fragment instanceof ActiveFragmentListener) {
                addActiveFragmentListener(currentIndex, (ActiveFragmentListener) fragment);
            }

            currentIndex++;
        }
    }

    /**
     * adds {@link ActiveFragmentListener} which is assigned to the specified position
     *
     * @param position of fragment in ViewPager
     * @param listener {@link ActiveFragmentListener} to add
     */
    private void addActiveFragmentListener(int position, ActiveFragmentListener listener) {
        // The listener is the map key, so adding the same listener again overwrites its position
        // instead of adding a second entry.
        activeFragmentListener.put(listener, position);
    }

    private void removeActiveFragmentListener(ActiveFragmentListener listener) {
        activeFragmentListener.remove(listener);
    }

    /**
     * Puts the new listener at the old listener's position; if the old one is not registered,
     * nothing changes.
     */
    public void replaceActiveFragmentListener(ActiveFragmentListener currentActiveFragmentListener, ActiveFragmentListener nextActiveFragmentListener) {
        if (activeFragmentListener.containsKey(currentActiveFragmentListener)) {
            // The position must be read before removal, because the remove call discards the
            // stored value.
            int position = activeFragmentListener.get(currentActiveFragmentListener);
            removeActiveFragmentListener(currentActiveFragmentListener);
            addActiveFragmentListener(position, nextActiveFragmentListener);
        }
    }

    /**
     * After clearing, onPageSelected finds no listeners and fires no callbacks, but it still
     * updates currentPosition and posts an empty delayed runnable.
     */
    public void unregisterListener() {
        activeFragmentListener.clear();
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onPageScrollStateChanged(int state) { } // not needed here

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { } // not needed here

    @Override
    public void onPageSelected(int position) {
        // Both lookups happen before currentPosition is overwritten, since the outgoing listener
        // can only be found through the old position.
        final ActiveFragmentListener currentFragment = getListenerAt(currentPosition);
        final ActiveFragmentListener nextFragment = getListenerAt(position);
        // True only when both fragments are FullscreenFragment instances with fullscreen enabled;
        // then the outgoing fragment's flag is cleared only while onFragmentInactive runs and is
        // set again afterwards.
        boolean keepFullscreen = keepFullscreen(currentFragment, nextFragment);
        currentPosition = position;

        if (currentFragment != null) {
            if (keepFullscreen) {
                ((FullscreenFragment) currentFragment).setFullscreenEnabled(false);
            }
            currentFragment.onFragmentInactive();
            if (keepFullscreen) {
                ((FullscreenFragment) currentFragment).setFullscreenEnabled(true);
            }
        }
        if (nextFragment != null) {
            // When the new fragment's parentFragment is a ViewPagerFragment, activation goes to
            // the parent instead of the fragment; the MasterFragment cast holds for listeners
            // added by the constructor.
            if (((MasterFragment) nextFragment).parentFragment instanceof ViewPagerFragment) {
                ((MasterFragment) nextFragment).parentFragment.onFragmentActive();
            }
            else {
                nextFragment.onFragmentActive();
            }
        }

        /*
         * start a handler that dispatches delayed events
         */
        Handler handler = new Handler(Looper.getMainLooper());
        // The runnable captures the two listeners resolved for this selection, so its delayed
        // calls reach those fragments even if more selections happen during the delay; it repeats
        // the parent redirection for the active call.
        Runnable runnable = new Runnable() {
            public void run() {
                if (currentFragment != null) {
                    currentFragment.onFragmentInactiveDelayed();
                }
                if (nextFragment != null) {
                    if (((MasterFragment) nextFragment).parentFragment instanceof ViewPagerFragment) {
                        ((MasterFragment) nextFragment).parentFragment.onFragmentActiveDelayed();
                    }
                    else {
                        nextFragment.onFragmentActiveDelayed();
                    }
                }
            }
        };

        // Runnables are never cancelled, so several quick page switches each deliver their own
        // delayed pair of calls.
        handler.postDelayed(runnable, 800L);
    }

    private boolean keepFullscreen(ActiveFragmentListener currentFragment, ActiveFragmentListener nextFragment) {
        return (currentFragment instanceof FullscreenFragment
                && ((FullscreenFragment) currentFragment).isFullscreenEnabled()
                && nextFragment instanceof FullscreenFragment
                && ((FullscreenFragment) nextFragment).isFullscreenEnabled());
    }

    /**
     * Linear scan over the registrations; it returns null for a negative position or when no
     * listener holds the position, e.g. the index of a plain fragment.
     */
    private ActiveFragmentListener getListenerAt(int position) {
        // positions are ViewPager positions, so they may exceed the number of registered listeners
        if (position < 0) {
            return null;
        }

        for (ActiveFragmentListener listener : activeFragmentListener.keySet()) {
            // The stored Integer is unboxed, so the comparison is by value.
            if (activeFragmentListener.get(listener) == position) {
                return listener;
            }
        }

        return null;
    }
}
