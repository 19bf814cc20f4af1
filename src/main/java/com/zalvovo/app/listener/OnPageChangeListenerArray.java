/*
 * Fans each ViewPager page-change event out to an ordered list of listeners, with RadioGroup
 * instances placed at the front. Scroll events pass through unchanged. Page selections are
 * filtered so that a position that was just dispatched is not dispatched again.
 */
package com.zalvovo.app.listener;

import android.support.v4.view.ViewPager;
import android.widget.RadioGroup;

import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;

public class OnPageChangeListenerArray implements ViewPager.OnPageChangeListener {

    private static final String TAG = OnPageChangeListenerArray.class.getSimpleName();
    private final ArrayList<ViewPager.OnPageChangeListener> onPageChangeListener = new ArrayList<ViewPager.OnPageChangeListener>();
    /**
     * Both indices start at 0, so a first onPageSelected(0) is dropped; tmpIndex marks a dispatch
     * in progress and currentIndex the last completed one.
     */
    private int currentIndex, tmpIndex;

    public OnPageChangeListenerArray() {
        super();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Inserting at index 0 means the most recently added RadioGroup is called before all other
        // listeners.
        if (listener instanceof RadioGroup) {
            // must be fired first
            this.onPageChangeListener.add(0, listener);
        }
        else {
            this.onPageChangeListener.add(listener);
        }
    }

    public void removeOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.onPageChangeListener.remove(listener);
    }

    public void unregisterListener() {
        this.onPageChangeListener.clear();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        for (ViewPager.OnPageChangeListener onPageChangeListener : this.onPageChangeListener) {
            onPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        for (ViewPager.OnPageChangeListener onPageChangeListener : this.onPageChangeListener) {
            onPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        CustomLog.i(TAG, "onPageSelected called");
        // Dispatch happens only when the position differs from both indices. tmpIndex is set
        // before the loop, so an onPageSelected for the same position triggered from inside a
        // listener is dropped. Example: after page 2 is selected, a repeated onPageSelected(2) is
        // ignored.
        if (tmpIndex != position) {
            if (currentIndex != position) {
                tmpIndex = position;
                for (ViewPager.OnPageChangeListener onPageChangeListener : this.onPageChangeListener) {
                    onPageChangeListener.onPageSelected(position);
                }
                currentIndex = position;
            }
        }
    }
}
