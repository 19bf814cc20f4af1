/*
 * Radio group that works as a tab bar following a ViewPager. When a page is selected it remembers
 * which tab was checked and checks the tab at the new index. Its background is a top-to-bottom
 * gradient, taken either from the two colors of a Navigation's background or from a built-in dark
 * gradient, and makeTransparent can later fade it.
 */
package com.zalvovo.app.views.navigation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.initialisation.Navigation;

public class CustomRadioGroup extends RadioGroup implements ViewPager.OnPageChangeListener {

    /**
     * Index of the tab that was checked before the latest page selection, or -1 if no child's id
     * matched.
     */
    private int previousPosition = 0;

    private CustomRadioGroup(Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRadioGroup(Context context, Navigation navigation) {
        super(context, null);

        // Without a navigation or its background, the fallback gradient is used at full opacity.
        if (null != navigation && null != navigation.background) {
            setBackground(navigation.background.getFirstColor(), navigation.background.getSecondColor());
        } else {
            setBackground(1f);
        }
    }

    public CustomRadioGroup(Context context) {
        this(context, (Navigation) null);
    }

    /**
     * Linear search over the children; returns -1 when no child has the id.
     */
    public int getTabNumberById(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id)
                return i;
        }
        return -1;
    }

    public int getPreviousPosition() {
        return previousPosition;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int index) {
        // An index past the last child is ignored, leaving both the checked tab and
        // previousPosition unchanged.
        if (index < getChildCount()) {
            // Read before check(), because check changes the checked id.
            previousPosition = getTabNumberById(getCheckedRadioButtonId());

            check(getChildAt(index).getId());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Five stops with the same alpha run from dark grey down to black. The last two stops repeat
     * one color, so the lower part stays flat.
     */
    private void setBackground(final float alphaForGradient) {
        int[] colors = new int[5];
        colors[0] = ColorUtils.colorFrom("494949", alphaForGradient);
        colors[1] = ColorUtils.colorFrom("323232", alphaForGradient);
        colors[2] = ColorUtils.colorFrom("161616", alphaForGradient);
        colors[3] = ColorUtils.colorFrom("000000", alphaForGradient);
        colors[4] = ColorUtils.colorFrom("000000", alphaForGradient);

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        App.applyBackground(CustomRadioGroup.this, gd);

    }

    private void setBackground(int gradientColor, int gradientColor_) {
        int[] colors = new int[2];
        colors[0] = gradientColor;
        colors[1] = gradientColor_;

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        App.applyBackground(CustomRadioGroup.this, gd);
    }

    /**
     * Acts on whatever drawable is the background at the time and does nothing when none is set.
     * alphaValue goes through ColorUtils.alphaToInt to become the drawable's integer alpha.
     */
    public void makeTransparent(final float alphaValue) {
        final Drawable background = getBackground();
        if (null != background) {
            background.setAlpha(ColorUtils.alphaToInt(alphaValue));
        }
    }

}
