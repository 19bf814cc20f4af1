/*
 * Rotates bitmaps into new copies through a static helper; the class has no instances.
 */
package com.zalvovo.app.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ImageUtils
{
    private ImageUtils()
    {
        //Not used
    }


    /**
     * A copy turned clockwise by degrees.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Filtering smooths angles that are not multiples of 90.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
