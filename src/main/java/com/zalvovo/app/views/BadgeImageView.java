package com.zalvovo.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;

/**
 * ImageView that draws a count badge in its top right corner.
 */
public class BadgeImageView extends ImageView {

    private static Paint badgePaint;
    private static Rect textBounds;
    /**
     * Read once when the class loads; its density scales the badge diameter and the text size.
     */
    private static DisplayMetrics metrics = App.getDisplayMetrics();
    /**
     * In dp. At density 2 this gives a 28 px badge bitmap.
     */
    private static int diameter = 14;

    private int badgeCount;
    private int color;
    private int colorGradient;

    public BadgeImageView(Context context) {
        this(context, null);
    }

    public BadgeImageView(Context context, AttributeSet attrs){
        super(context, attrs);

        this.setId(App.generateViewId());
        this.color = ColorUtils.colorFrom("AF0031", 1f);
        this.colorGradient = ColorUtils.colorFrom("820024", 1f);
    }

    public void setBadgeCount(int badgeCount){
        this.badgeCount = badgeCount;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn without an image or for a zero or negative count.
        if(getDrawable() == null || badgeCount <= 0){
            return;
        }

        // Pins the badge to the top right corner. For example, a width of 100 px and density 2
        // give x = 100 - 28 = 72.
        canvas.drawBitmap(createBadge(badgeCount, (int)(diameter * metrics.density), color, colorGradient, false),
                getWidth() - diameter * metrics.density, 0, null);
    }

    /**
     * Creates a new Badge with the given parameters.
     * @param badgeCount The value inside the badge.
     * @param diameter The diameter of the badge.
     * @param color The base color of the badge.
     * @param colorGradient The gradient color of the badge.
     * @param shadow If a shadow should be drawn or not
     * @return The Bitmap containing the new badge.
     */
    public static Bitmap createBadge(int badgeCount,
                                     int diameter,
                                     int color,
                                     int colorGradient,
                                     boolean shadow){
        // The default shadow strength of 3 is in raw pixels and is not scaled by density.
        return createBadge(badgeCount, diameter, color, colorGradient, shadow, 3);
    }

    /**
     * Creates a new Badge with the given parameters.
     * @param badgeCount The value inside the badge.
     * @param diameter The diameter of the badge.
     * @param color The base color of the badge.
     * @param useGradient If a gradient should be used to color the badge.
     * @param shadow If a shadow should be drawn or not
     * @return The Bitmap containing the new badge.
     */
    public static Bitmap createBadge(int badgeCount,
                                     int diameter,
                                     int color,
                                     boolean useGradient,
                                     boolean shadow){
        // With no gradient, both shader colors are equal, so the fill is flat.
        int colorGradient = color;
        if(useGradient){
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Quarters the HSV value to get a darker shade of the same hue. For example, V 0.8
            // becomes 0.2.
            hsv[2] /= 4;
            colorGradient = Color.HSVToColor(hsv);
        }

        return createBadge(badgeCount, diameter, color, colorGradient, shadow, 3);
    }

    private static Bitmap createBadge(int badgeCount,
                                     int diameter,
                                     int color,
                                     int colorGradient,
                                     boolean shadow,
                                     int shadowStrength){
        Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if(shadow) {
            Paint shadowGrey = new Paint();
            shadowGrey.setAntiAlias(true);
            shadowGrey.setColor(Color.DKGRAY);

            // Drawn before the main circle, offset down and right by shadowStrength, so only its
            // lower right edge stays visible.
            canvas.drawArc(new RectF(shadowStrength, shadowStrength, diameter, diameter), 0f, 360, false, shadowGrey);
        }

        // Shrinks the main circle even when no shadow is drawn, so it is always shadowStrength px
        // smaller than the bitmap. For example, 28 becomes 25.
        diameter -= shadowStrength;

        Paint innerCircle = new Paint();
        innerCircle.setColor(color);
        innerCircle.setAntiAlias(true);

        // Vertical gradient running from color at the top to colorGradient at the bottom.
        innerCircle.setShader(new LinearGradient(diameter / 2, 0, diameter / 2, diameter, color, colorGradient, Shader.TileMode.CLAMP));
        canvas.drawArc(new RectF(0, 0, diameter, diameter), 0f, 360, false, innerCircle);

        // A zero or negative count gives an empty circle.
        if(badgeCount > 0) {
            badgePaint = new Paint();
            badgePaint.setTextAlign(Paint.Align.CENTER);
            badgePaint.setAntiAlias(true);
            badgePaint.setColor(Color.WHITE);
            badgePaint.setTypeface(Typeface.DEFAULT_BOLD);
            badgePaint.setTextSize(10 * metrics.density);

            // text centered in the circle
            textBounds = new Rect();
            // The height of "e" approximates the lowercase height. Moving the baseline down by
            // half of it centres the digits vertically.
            badgePaint.getTextBounds("e", 0, 1, textBounds);

            // Integer division: a diameter of 25 puts the centre at 12.
            canvas.drawText(badgeCount + "", diameter / 2, diameter / 2 + textBounds.height() / 2, badgePaint);
        }

        return bitmap;
    }
}
