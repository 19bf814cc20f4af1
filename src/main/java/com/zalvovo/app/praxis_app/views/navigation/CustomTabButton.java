/*
 * Draws the tab label at x = width / 2 with baseline y = height - 2, ignoring positionX and
 * positionY. For width 120 and height 48 this gives (60, 46). Nothing is drawn when label is null.
 */
package com.zalvovo.app.praxis_app.views.navigation;

import android.content.Context;
import android.graphics.Canvas;

import com.zalvovo.app.views.ViewUtils;

/**
 * Praxis App customization
 */
public class CustomTabButton extends com.zalvovo.app.views.navigation.CustomTabButton {

    public CustomTabButton(Context context) {
        super(context);
    }

    @Override
    protected void drawLabel(Canvas canvas, int positionX, int positionY, int width, int height) {
        int x = width / 2;

        int y = height - 2;

        if (label != null) {
            canvas.drawText(ViewUtils.getLabel(label, width, paint), x, y, paint);
        }
    }
}
