/*
 * Scales bitmaps by aspect ratio, to a target height or a target width, and can stretch a bitmap
 * horizontally. Drawables are resized by unwrapping their bitmap and passing it to the width-based
 * method. Each method builds a scale matrix and applies it to the whole source bitmap through
 * Bitmap.createBitmap with filtering on; a null input returns null except in stretchBadge.
 */
package com.zalvovo.app.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ResizeUtil {

    public static Bitmap getWidthResizedBitmap(Bitmap bp, float height) {
        Bitmap resizedBitmap = null;
        if (bp != null) {
            float bitmapHeight = bp.getHeight(), bitmapWidht = bp.getWidth();
            // The width is derived from the height so the aspect ratio is kept: a 200x100 bitmap
            // with height 50 gives ratio 2, new width 100, and both scales 0.5.
            float ratio = bitmapWidht / bitmapHeight;
            float newWidht = (ratio) * height;

            int newHeightInt = (int) bitmapHeight;
            int newWidhtInt = (int) bitmapWidht;

            float scaleHeight = height / bitmapHeight;
            float scaleWidht = newWidht / bitmapWidht;
            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidht, scaleHeight);
            // The region is the whole source and the matrix does the resizing, so the result in
            // the example above is 100x50.
            resizedBitmap = Bitmap.createBitmap(bp, 0, 0, newWidhtInt, newHeightInt, matrix, true);
        }
        return resizedBitmap;
    }

    public static Bitmap getHeightResizedBitmap(Bitmap bp, float width) {
        Bitmap resizedBitmap = null;

        if (bp != null) {
            float bitmapHeight = bp.getHeight(), bitmapWidht = bp.getWidth();
            // Example: a 200x100 bitmap with width 50 gives new height 25, and both scales 0.25,
            // giving a 50x25 result.
            float newHeight = width * bitmapHeight / bitmapWidht;

            int newHeightInt = (int) bitmapHeight;
            int newWidhtInt = (int) bitmapWidht;

            float scaleHeight = newHeight / bitmapHeight;
            float scaleWidht = width / bitmapWidht;

            // CREATE A MATRIX FOR THE MANIPULATION
            Matrix matrix = new Matrix();
            // RESIZE THE BIT MAP
            matrix.postScale(scaleWidht, scaleHeight);

            resizedBitmap = Bitmap.createBitmap(bp, 0, 0, newWidhtInt, newHeightInt, matrix, true);

        }

        return resizedBitmap;
    }

    public static Drawable getResizedDrawable(Drawable drawable, float width) {
        Drawable resizedDrawable = null;
        if (drawable != null) {
            // Only a BitmapDrawable is accepted here; any other drawable type makes this cast
            // throw ClassCastException.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            resizedDrawable = new BitmapDrawable(getHeightResizedBitmap(bitmap, width));
        }
        return resizedDrawable;
    }

    public static Bitmap stretchBadge(Bitmap _bitmap, float factor) {

        // Stretch
        Matrix matrix = new Matrix();
        float widthStretch = factor;
        // Only the width is scaled by factor; a factor of 2 turns a 30x20 badge into 60x20.
        float heightStretch = 1;
        matrix.postScale(widthStretch, heightStretch);

        return Bitmap.createBitmap(_bitmap, 0, 0, _bitmap.getWidth(), _bitmap.getHeight(), matrix, true);

    }


}
