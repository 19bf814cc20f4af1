/*
 * Scrolls a horizontal strip of equally wide tab buttons so that the button for the selected pager
 * page sits near the middle. It can also place the sibling CustomViewPager above or below the
 * strip. Of the page change callbacks, only selection does anything.
 */
package com.zalvovo.app.views.navigation;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.zalvovo.app.App;
import com.zalvovo.app.views.CustomViewPager;

public class CustomHorizontalScrollView extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * Width of one button, worked out on the first selection and kept afterwards; 0 means it is
     * not yet known.
     */
    private float buttonWidth = 0f;

    /**
     * Must not be zero, because buttonWidth divides the measured width by it in integer
     * arithmetic.
     */
    private int numberOfFragments;

    public CustomHorizontalScrollView(Context context, int numberOfFragments) {
        super(context);
        setId(App.generateViewId());
        this.numberOfFragments = numberOfFragments;
        setFadingEdgeLength(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int index) {
        // Posted so the work runs after pending layout, when getWidth reports the real size.
        post(new Runnable() {

            @Override
            public void run() {
                float scrollRange = 0;

                if (0 == buttonWidth) {
                    // Measuring with unspecified specs gives the full content width, which is then
                    // shared evenly across the buttons.
                    CustomHorizontalScrollView.this.measure(0, 0);
                    buttonWidth = CustomHorizontalScrollView.this.getMeasuredWidth() / numberOfFragments;
                }

                // Buttons that start in the left half keep offset 0. Otherwise the offset centers
                // the button: width 600, buttonWidth 150 and index 3 give 300 - (450 + 75) = -225,
                // so the strip scrolls to 225 and the button's middle lands at 300.
                if (index * buttonWidth > CustomHorizontalScrollView.this.getWidth() / 2)
                    scrollRange = CustomHorizontalScrollView.this.getWidth() / 2 - (index * buttonWidth + buttonWidth / 2f);
                CustomHorizontalScrollView.this.smoothScrollTo(Math.abs((int) scrollRange), 0);
            }

        });

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Finds the first CustomViewPager among this view's siblings and adds a rule to its
     * RelativeLayout params: ABOVE when alignBottom is true, BELOW otherwise, anchored to this
     * view's id. With setOnTop the anchor is 0 instead, so that rule does not tie the pager to
     * this view. It does nothing without a parent, such a sibling, or params.
     */
    public void alignRespectivleyToParent(boolean setOnTop, boolean alignBottom) {
        ViewGroup parent = (ViewGroup) this.getParent();

        if (null != parent) {

            CustomViewPager respectiveViewPager = null;

            for (int i = 0; i < parent.getChildCount(); i++) {
                if (parent.getChildAt(i) instanceof CustomViewPager) {
                    respectiveViewPager = (CustomViewPager) parent.getChildAt(i);
                    break;
                }
            }

            if (null != respectiveViewPager) {
                RelativeLayout.LayoutParams paramsViewPager = (RelativeLayout.LayoutParams) respectiveViewPager.getLayoutParams();
                if (null!= paramsViewPager) {

                    int radioGroupId = getId();
                    paramsViewPager.addRule(alignBottom ? RelativeLayout.ABOVE : RelativeLayout.BELOW, setOnTop ? 0 : radioGroupId);
                }
            }
        }
    }

}
