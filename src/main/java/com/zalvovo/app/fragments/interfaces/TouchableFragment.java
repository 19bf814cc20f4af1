/*
 * Declares what touch handling needs from a fragment: a width divider, flags, the parent fragment,
 * the view and the swipe width.
 */
package com.zalvovo.app.fragments.interfaces;

import android.support.v4.app.Fragment;
import android.view.View;

public interface TouchableFragment
{
    float getWidthDivider();
    boolean sideActionsEnabled();
    boolean isMapFragment();
    Fragment getParentFragment();
    View getView();
    void setSwipeableAreaWidth(float width);
}
