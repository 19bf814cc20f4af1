/*
 * Pager that follows a CustomRadioGroup's tab selection and decides when a horizontal drag becomes
 * a page swipe. onCheckedChanged maps the checked radio id to a tab position and calls
 * setCurrentItem. setCurrentItem skips the move when a PagerAdapterInterface adapter already
 * reports that position. onInterceptTouchEvent asks the owning ViewPagerFragment for its visible
 * fragment and tracks the active pointer's X from ACTION_DOWN through ACTION_MOVE. It also leaves
 * the drag to a nested pager that can still move in that direction. destroy clears the adapter,
 * the listener and the fragment reference.
 */
package com.zalvovo.app.views;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RadioGroup;

import com.zalvovo.app.App;
import com.zalvovo.app.adapter.PagerAdapterInterface;
import com.zalvovo.app.fragments.DrawingFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.fragments.interfaces.TouchableFragment;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.views.navigation.CustomRadioGroup;

/**
 * ViewPager that switches pages on tab selection and controls swiping.
 */

public class CustomViewPager extends ViewPagerHelper implements RadioGroup.OnCheckedChangeListener{

    private static final String TAG = CustomViewPager.class.getSimpleName();

    private ViewPagerFragment viewPagerFragment;
    private boolean enableSwipe = true;
    private boolean enableSmoothScrolling = true;
    private boolean allowDisplayingFragmentsInBetween = true;
    /**
     * Scaled paging slop from ViewConfiguration: a single move event must travel farther than this
     * before the pager takes the gesture.
     */
    private int mTouchSlop;
    /**
     * X of the active pointer at the previous event, so xDiff is measured per event and not from
     * the down point.
     */
    private float mLastMotionX;

    private final static int INVALID_POINTER = -1;
    private int mActivePointerId = INVALID_POINTER;

    public CustomViewPager(Context context, ViewPagerFragment viewPagerFragment) {
        super(context);
        this.viewPagerFragment = viewPagerFragment;

        this.setId(App.generateViewId());
        init(context);
    }

    private void init(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        CustomLog.i(TAG, "onCheckedChanged(RadioGroup radioGroup, int checkedId) called");

        int newPosition = ((CustomRadioGroup) radioGroup).getTabNumberById(checkedId);

        // A jump of more than one tab goes without animation only when every page is kept alive.
        // For example, going from tab 0 to tab 3 gives a distance of 3 > 1, so it jumps; going
        // from 1 to 2 uses enableSmoothScrolling.
        if (isDisplayingFragmentsInBetweenAllowed()) {
            int currentPosition = ((CustomRadioGroup) radioGroup).getPreviousPosition();
            if (Math.abs(newPosition - currentPosition) > 1) {
                setCurrentItem(newPosition, false);
                return;
            }
        }

        setCurrentItem(newPosition, enableSmoothScrolling);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        Log.i(TAG, "setCurrentItem(int item, boolean smoothScroll) called: item=" + item);

        PagerAdapter adapter = getAdapter();
        // Selecting the page the adapter already reports is only logged, so re-checking the same
        // tab triggers no scroll.
        if ((adapter instanceof PagerAdapterInterface)
                && ((PagerAdapterInterface) adapter).getCurrentPosition() == item) {
            Log.i(TAG, "setCurrentItem(int item, boolean smoothScroll) call guarded");
        } else {
            // Animation needs both the caller's request and the instance-wide
            // enableSmoothScrolling flag.
            super.setCurrentItem(item, enableSmoothScrolling && smoothScroll);
        }
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    public void enableSmoothScrolling(boolean enableSmoothScrolling){
        this.enableSmoothScrolling = enableSmoothScrolling;
    }

    public void enableSwipe(boolean enableSwipe){
        // Disabling is sticky: because the value is ANDed, once it is false a later call with true
        // leaves it false.
        this.enableSwipe = (this.enableSwipe && enableSwipe);
    }

    private boolean isDisplayingFragmentsInBetweenAllowed() {
        // An offscreen page limit of at least the adapter's count means no page in between has to
        // be created during a jump.
        return getAdapter() != null
                && allowDisplayingFragmentsInBetween
                && getOffscreenPageLimit() >= getAdapter().getCount();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if (!enableSwipe) return false;

            MasterFragment currentFragment = viewPagerFragment.getCurrentlyVisibleFragment();

            // A non-swipeable visible fragment keeps every gesture for its children.
            if (!currentFragment.isSwipeable()) return false;

            int action = ev.getAction() & MotionEvent.ACTION_MASK;

            // A TouchableFragment can veto interception through onIntercept before any pointer
            // tracking happens.
            if (currentFragment instanceof TouchableFragment
                    && !onIntercept(ev, (TouchableFragment) currentFragment)) return false;

            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                // On up or cancel the base pager sees the event so it can end its drag state, and
                // pointer tracking is reset.
                super.onInterceptTouchEvent(ev);
                mActivePointerId = INVALID_POINTER;
            }

            switch (action){
                case MotionEvent.ACTION_DOWN:
                    final float x = ev.getX();
                    mLastMotionX = x;
                    mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // This holds the pointer id until findPointerIndex turns it into an index for
                    // the current event.
                    int activePointerIndex = mActivePointerId;
                    if(activePointerIndex != INVALID_POINTER) {
                        activePointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                        final float x1 = MotionEventCompat.getX(ev, activePointerIndex);
                        float xDiff = x1 - mLastMotionX;

                        float xDistance = Math.abs(xDiff);
                        mLastMotionX = x1;
                        currentFragment = viewPagerFragment.getCurrentFragment();
                        // let a nested pager handle the swipe if it can
                        if(currentFragment instanceof ViewPagerFragment
                                && ((ViewPagerFragment)currentFragment).getViewPager().canSwipe(xDiff)){
                            return false;
                        }

                        // For example, with a slop of 16, xDiff of -20 gives a distance of 20 >
                        // 16, so the pager intercepts if canSwipe(-20) finds a page to the right.
                        if(xDistance > mTouchSlop && canSwipe(xDiff) && enableSwipe){
                            boolean handleEvent = super.onInterceptTouchEvent(ev);
                            CustomLog.i(TAG, "Wants to handle event by itself: " + ev.getAction() + " - " + handleEvent);
                            // intercept the gesture from the child views
                            return true;
                        }
                    }
                    break;
            }


            if(currentFragment instanceof DrawingFragment)
                return false;

            // Except on ACTION_UP, gestures within 20 px of the left edge are left to the
            // children.
            if(ev.getAction() != MotionEvent.ACTION_UP && ev.getX() < 20)
                return false;
        }catch (Exception ex){
            // Any exception is logged and the event falls through to the base pager's own
            // interception.
            CustomLog.e(TAG, ex.getMessage(), Thread.currentThread().getStackTrace());
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;

        // With swiping disabled the pager consumes no touch events and returns false.
        if(enableSwipe){
            try {
                result = super.onTouchEvent(ev);
            }catch (Exception e){
                CustomLog.e(TAG, e);
            }
        }

        return result;
    }

    private boolean canSwipe(float xDiff){
        boolean swipe = false;
        int currentPosition = this.getCurrentItem();

        // A positive xDiff means a move toward the previous page, so it is refused at position 0.
        // Otherwise it is refused on the last page: with 4 pages at position 3, 3 >= 3 gives
        // false.
        if(xDiff > 0){
            swipe = (currentPosition <= 0)? false: true;
            CustomLog.i(TAG, this.toString()+"Wants to shift left: " + ((swipe ? "true" : "false")));
        }else{
            swipe = (currentPosition >= this.getAdapter().getCount() - 1)? false: true;
            CustomLog.i(TAG, getClass().getSimpleName()+"Wants to shift right: " + ((swipe ? "true" : "false")));
        }

        return swipe;
    }

    public void destroy(){
        this.setAdapter(null);
        this.setOnPageChangeListener(null);
        viewPagerFragment = null;
    }
}
