/*
 * Draws a tab as a radio button painted by hand: a centered icon, a label along the bottom edge
 * and, when a count is set, a badge near the icon's upper right. Setters store only icon paths and
 * tint colors. onDraw loads each bitmap from its path, sized to the view height and tinted,
 * whenever the cached bitmap is null or recycled, then shrinks it to at most two thirds of the
 * height. The checked state picks the selected or normal icon, label color and background. After
 * destroy, onDraw must not run again, since it uses paint.
 */
package com.zalvovo.app.views.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.RadioButton;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.BitmapUtils;
import com.zalvovo.app.views.BadgeImageView;
import com.zalvovo.app.views.ViewHolder;
import com.zalvovo.app.views.ViewUtils;

public class CustomTabButton extends RadioButton {

    private final static String TAG = CustomTabButton.class.getSimpleName();

    /**
     * defaultIcon caches the decoded app icon used when the selected icon path yields no bitmap.
     */
    private Bitmap icon, iconSelected, defaultIcon;
    /**
     * Whichever of icon or iconSelected the last onDraw chose; drawIcon and drawBadge read it.
     */
    public Bitmap currentIcon;
    protected Paint paint;
    protected String label;
    /**
     * Background resource applied while the tab is checked.
     */
    private int backgroundSelected;

    /**
     * Created and given bounds once by drawBadge, on the first draw with a positive count.
     */
    private Drawable innerCircle, outerCircle;
    private Rect innerCircleBounds, outerCircleBounds;
    private int color, colorGradient;

    private Rect textBounds;

    private Paint badgePaint;
    private int badgeCount;

    private int labelColor = Color.WHITE;
    private int labelColorSelected = Color.BLACK;

    /**
     * Paths handed to App.getBitmapResource. Changing them does not reload a bitmap that is
     * already cached.
     */
    private String iconSourcePath, iconSelectedSourcePath;

    /**
     * Tints passed to ColorUtils.replaceColor after loading; null is passed through unchanged.
     */
    private Integer iconSelectedColor, iconColor;

    /**
     * Badge diameter in dp, multiplied by App.getDensity to get pixels.
     */
    private int diameter = 14;

    private int edgeStrength;

    public CustomTabButton(Context context) {
        super(context);
        setId(App.generateViewId());

        backgroundSelected = R.drawable.transparent;

        // Default badge gradient colors, which setColorGradient replaces.
        this.color = ColorUtils.colorFrom("AF0031", 1f);
        this.colorGradient = ColorUtils.colorFrom("820024", 1f);

        paint = new Paint();
        badgePaint = new Paint();
    }

    public CustomTabButton(Context context, String icoSelectedSourcePath, String icoSourcePath, String text) {
        this(context, icoSelectedSourcePath, icoSourcePath, text, 0);
    }

    /**
     * Only stores the paths; the bitmaps load on the first draw, once the height is known.
     */
    public CustomTabButton(Context context, String icoSelectedSourcePath, String icoSourcePath, String text, int folderIndex) {
        this(context);
        setIconSelected(icoSelectedSourcePath);
        setIcon(icoSourcePath);
        label = text;
    }

    @SuppressLint("NewApi")
    @Override
    public void onDraw(final Canvas canvas) {
        // Text size 30 is in raw pixels and is not scaled by density.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setTextSize(30);
        paint.setColor(isChecked() ? labelColorSelected : labelColor);
        paint.setTypeface(getTypeface());

        final int width = getWidth();
        final int height = getHeight();

        // The selected icon is loaded first because setIconBitmap falls back to it when the normal
        // path yields nothing.
        if (null == iconSelected || iconSelected.isRecycled()) {
            setIconSelectedBitmap(iconSelectedSourcePath, 0, height);
        }

        if (null == icon || icon.isRecycled()) {
            setIconBitmap(iconSourcePath, 0, height);
        }

        // The limit uses integer math: with height 120, any icon taller than 80 is resized to
        // height 80. This check runs on every draw, so an icon reloaded at full view height is
        // shrunk again.
        if (icon.getHeight() > height * 2 / 3) {
            icon = BitmapUtils.getHeightResizedBitmap(icon, height * 2 / 3);
        }

        if (iconSelected.getHeight() > height * 2 / 3) {
            iconSelected = BitmapUtils.getHeightResizedBitmap(iconSelected, height * 2 / 3);
        }

        currentIcon = isChecked() ? iconSelected : icon;

        // Applied on every draw so the background follows the checked state; unchecked tabs pass
        // 0.
        App.applyBackground(this, isChecked() ? backgroundSelected : 0);

        // Centers the icon: width 200 and icon width 80 give x = 60.
        final int x = (width - currentIcon.getWidth()) / 2;
        final int y = (height - currentIcon.getHeight()) / 2;

        drawIcon(canvas, x, y, width, height);
        drawLabel(canvas, x, y, width, height);

        if (badgeCount > 0) {
            drawBadge(canvas, x, y, width, height);
        }
    }

    private void drawIcon(final Canvas canvas, final int x, final int y, final int width, final int height) {
        canvas.drawBitmap(currentIcon, x, y, null);
    }

    protected void drawLabel(final Canvas canvas, final int x, final int y, final int width, final int height) {
        if ("Praxissuche".equals(label)) {
        }

        final int horizontalCenter = width / 2;

        // Overrides the color set in onDraw. A checked tab whose selected label color is
        // transparent falls back to white.
        paint.setColor(isChecked() ? labelColorSelected != Color.TRANSPARENT ? labelColorSelected : Color.WHITE : labelColor);

        if (null != label) {
            // The baseline sits 2 pixels above the bottom edge and is centered horizontally.
            // ViewUtils.getLabel receives the available width along with the paint.
            canvas.drawText(ViewUtils.getLabel(label, width, paint), horizontalCenter, height - 2, paint);
        }
    }

    private void drawBadge(final Canvas canvas, final int x, final int y, final int width, final int height) {

        if (null == outerCircle) {
            outerCircle = ViewHolder.getBadge((int) (diameter * App.getDensity()), Color.parseColor("#AF0031"));
        }

        // edgeStrength is already scaled by density, so density 2 gives (int) 2.8 = 2. The inner
        // diameter then becomes (14 - 2) * 2 = 24, against an outer diameter of 28.
        if (null == innerCircle) {
            edgeStrength = (int) (1.4f * App.getDensity());
            innerCircle = ViewHolder.getBadge((int) ((diameter - edgeStrength) * App.getDensity()), Color.parseColor("#820024"));
        }

        // Bounds are computed on the first badge draw from that draw's x and icon size, and reused
        // afterwards.
        if (null == outerCircleBounds || null == innerCircleBounds || null == badgePaint) {
            // Places the badge so it overlaps the icon's right edge by two thirds of its own
            // width. Top is a third of the free vertical space, so height 120 and icon height 80
            // give 13.
            final int left = x + currentIcon.getWidth() - outerCircle.getIntrinsicWidth() * 2 / 3;
            final int top = (height - currentIcon.getHeight()) / 3;

            outerCircleBounds = new Rect(left, top, left + outerCircle.getIntrinsicWidth(), top + outerCircle.getIntrinsicHeight());

            outerCircle.setBounds(outerCircleBounds);

            // Centers the inner circle within the outer one.
            final int left_ = left + (outerCircle.getIntrinsicWidth() / 2 - innerCircle.getIntrinsicWidth() / 2);
            final int top_ = top + (outerCircle.getIntrinsicHeight() / 2 - innerCircle.getIntrinsicHeight() / 2);

            innerCircleBounds = new Rect(left_, top_, left_ + innerCircle.getIntrinsicWidth(), top_ + innerCircle.getIntrinsicHeight());

            innerCircle.setBounds(innerCircleBounds);

            badgePaint.setTextAlign(Paint.Align.CENTER);
            badgePaint.setAntiAlias(true);
            badgePaint.setColor(Color.WHITE);
            badgePaint.setTypeface(Typeface.DEFAULT_BOLD);
            badgePaint.setTextSize(10 * App.getDensity());

            textBounds = new Rect();
            badgePaint.getTextBounds("e", 0, 1, textBounds);
        }

        // The badge bitmap is rebuilt on each draw from the count, the scaled diameter and the two
        // gradient colors, and drawn at the top-left corner of the outer bounds.
        canvas.drawBitmap(BadgeImageView.createBadge(badgeCount, (int) (diameter * App.getDensity()), color, colorGradient, false), outerCircleBounds.left, outerCircleBounds.top, null);
    }

    /**
     * A count of zero or below hides the badge on the next draw.
     */
    public void setBadgeCount(final int count) {
        badgeCount = count;

        invalidate();
    }

    public int getBadeCount() {
        return badgeCount;
    }

    /**
     * The new colors show on the next badge draw; this method does not invalidate.
     */
    public void setColorGradient(final String colorStartHex, final float startAlpha, final String colorEndHex, final float endAlpha) {
        this.color = ColorUtils.colorFrom(colorStartHex, startAlpha);
        this.colorGradient = ColorUtils.colorFrom(colorEndHex, endAlpha);
    }

    public void setTitle(final String title) {
        label = title;
    }

    /**
     * A null frame clears both paths. A frame with no selected icon that is a single child defers
     * to its parent, climbing until a frame qualifies. Otherwise the tints come from the frame,
     * and a missing path copies the other one, so a single given icon serves both states.
     */
    public void setIconsAndColors(final AbstractFrame frame) {
        if (null == frame) {
            setIcon((String) null);
            setIconSelected((String) null);
        } else {
            if (null == frame.getIconSelected() && frame.isSingleChild()) {
                setIconsAndColors(frame.parent);
            } else {
                setIconColor(frame.getIconColor());
                setIconSelectedColor(frame.getIconSelectedColor());

                String iconId = frame.getIcon();

                String iconSelectedId = frame.getIconSelected();

                if (null == iconId)
                    iconId = iconSelectedId;

                if (null == iconSelectedId)
                    iconSelectedId = iconId;

                setIcon(iconId);
                setIconSelected(iconSelectedId);
            }
        }
    }

    @Deprecated
    public void setIconSelectedAndColor(final AbstractFrame frame) {
        // The fully qualified name separates the app's Canvas type from android.graphics.Canvas.
        // The selected tint is taken only when isCanvas is set.
        if (frame instanceof com.zalvovo.app.initialisation.Canvas) {
            if (((com.zalvovo.app.initialisation.Canvas) frame).isCanvas) {
                final com.zalvovo.app.initialisation.Canvas canvas = (com.zalvovo.app.initialisation.Canvas) frame;
                setIconSelectedColor(canvas.getIconSelectedColor());
            }
        }
        setIconSelected(frame);
    }

    @Deprecated
    private void setIconSelected(final AbstractFrame frame) {
        if (null == frame) {
            setIconSelected((String) null);
        } else {
            if (null == frame.getIconSelected() && frame.isSingleChild()) {
                setIconSelected(frame.parent);
            } else {
                setIconSelected(frame.getIconSelected());
            }
        }
    }

    /**
     * onDraw passes dstWidth 0 and fixes only the height. A null result falls back to the app
     * icon, decoded once and reused until it is recycled. A NullPointerException is logged and
     * leaves iconSelected as it stood at that point.
     */
    private void setIconSelectedBitmap(final String filePath, int dstWidth, final int dstHeight) {
        try {
            iconSelected = App.getBitmapResource(filePath, dstWidth, dstHeight);

            if (iconSelected == null) {
                if (defaultIcon == null || defaultIcon.isRecycled())
                    defaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);

                iconSelected = defaultIcon;
            }

            iconSelected = ColorUtils.replaceColor(iconSelected, iconSelectedColor);

        } catch (NullPointerException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    private void setIconSelected(final String file) {
        iconSelectedSourcePath = file;
    }

    @Deprecated
    public void setIconAndColor(final AbstractFrame frame) {
        if (frame instanceof com.zalvovo.app.initialisation.Canvas) {
            if (((com.zalvovo.app.initialisation.Canvas) frame).isCanvas) {
                final com.zalvovo.app.initialisation.Canvas canvas = (com.zalvovo.app.initialisation.Canvas) frame;
                setIconColor(canvas.getIconColor());
            }
        }
        setIcon(frame);
    }

    @Deprecated
    private void setIcon(final AbstractFrame frame) {
        if (null == frame) {
            setIcon((String) null);
        } else {
            if (null == frame.getIcon() && frame.isSingleChild()) {
                setIcon(frame.parent);
            } else {
                setIcon(frame.getIcon());
            }
        }
    }

    /**
     * A missing bitmap takes the selected icon instead, which is why onDraw must load iconSelected
     * first.
     */
    private void setIconBitmap(final String filePath, int dstWidth, final int dstHeight) {
        try {
            icon = App.getBitmapResource(filePath, dstWidth, dstHeight);

            if (icon == null) {
                icon = iconSelected;
            }

            icon = ColorUtils.replaceColor(icon, iconColor);

        } catch (NullPointerException e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    private void setIcon(final String file) {
        iconSourcePath = file;
    }

    public void setIconSelectedColor(final Integer color) {
        iconSelectedColor = color;
    }

    public void setIconColor(final Integer color) {
        iconColor = color;
    }

    /**
     * Only drops references; the bitmaps are not recycled here.
     */
    public void destroy() {
        badgePaint = null;

        if (iconSelected != null) {
            iconSelected = null;
        }

        if (icon != null) {
            icon = null;
        }

        if (defaultIcon != null) {
            defaultIcon = null;
        }

        currentIcon = null;

        iconSelectedColor = null;
        iconSelectedSourcePath = null;

        iconSourcePath = null;

        innerCircle = null;
        innerCircleBounds = null;
        label = null;

        outerCircle = null;
        outerCircleBounds = null;

        paint = null;

        textBounds = null;
    }

    /**
     * The TextView text color does not reach the label drawn in onDraw, which uses labelColor and
     * labelColorSelected instead.
     */
    @Override
    public void setTextColor(final int color) {
        super.setTextColor(color);
    }

    public void setLabelColor(int color) {
        this.labelColor = color;
    }

    public void setLabelColorSelected(int color) {
        this.labelColorSelected = color;
    }

}
