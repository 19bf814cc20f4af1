/*
 * Builds a gradient drawable from an orientation and a colour list in one static call; the class
 * has no instances.
 */
package com.zalvovo.app.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class GradientDrawableFactory
{
    private GradientDrawableFactory()
    {
        //Not used
    }


    public static Drawable create(GradientDrawable.Orientation orientation, int[] colors)
    {
        return new GradientDrawable(orientation, colors);
    }
}
