/*
 * Decodes bitmaps from app resources or file paths, downsampled by a power of two so they stay no
 * smaller than a requested size, and keeps them in one shared LRU cache keyed by resource id or
 * path together with the decode options used. Each getScaledBitmap call reads only the image
 * bounds first and reuses the cached bitmap only when the recomputed sample size matches the
 * cached one. The remaining helpers rescale an existing bitmap in memory with a Matrix.
 */
package com.zalvovo.app.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.util.LruCache;

import com.zalvovo.app.utils.filelog.CustomLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;

public class BitmapUtils
{
    private final static String TAG = BitmapUtils.class.getSimpleName();

    /**
     * With the default sizeOf, LruCache counts entries, not bytes, so the limit is a number of
     * bitmaps: the max heap in bytes divided by 131072. For example, a 256 MB heap allows 2048
     * entries.
     */
    private static LruCache<String, BitmapOption> bitmapCache = new LruCache<String, BitmapOption>((int) Runtime.getRuntime().maxMemory() / 1024 / 128);


    public static void clear()
    {
        bitmapCache.evictAll();
    }


    /**
     * Logs usage at error level on every lookup; returns null when the key is absent or was
     * evicted.
     */
    private static BitmapOption getCachedBitmap(String key)
    {
        CustomLog.e(TAG, "Used bitmapCache size: " + bitmapCache.size() + "/" + bitmapCache.maxSize());
        return bitmapCache.get(key);
    }


    /**
     * Keeps the options with the bitmap so later lookups can compare inSampleSize. Returns the
     * bitmap unchanged, or null without caching when the key or bitmap is null, so a failed decode
     * reaches the caller as null.
     */
    private static Bitmap addBitmap(String key, Bitmap bitmap, BitmapFactory.Options options)
    {
        CustomLog.e(TAG, "Used bitmapCache size: " + bitmapCache.size() + "/" + bitmapCache.maxSize());
        if (key == null)
        {
            CustomLog.e(TAG, "Unable to add bitmap: key is null", Thread.currentThread().getStackTrace());
            return null;
        }
        else if (bitmap == null)
        {
            CustomLog.e(TAG, "Unable to add bitmap: bitmap is null for key=" + key, Thread.currentThread().getStackTrace());
            return null;
        }
        else
        {
            bitmapCache.put(key, new BitmapOption(bitmap, options));
            return bitmap;
        }
    }


    public static Bitmap getScaledBitmap(Resources resources, int resId, int requiredWidth, int requiredHeight)
    {
        Bitmap bitmap;
        BitmapOption bitmapOption = getCachedBitmap(resId + "");
        if (bitmapOption != null)
        {
            int cachedInSampleSize = bitmapOption.options.inSampleSize;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);
            options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
            options.inJustDecodeBounds = false;
            if (cachedInSampleSize == options.inSampleSize)
                bitmap = bitmapOption.bitmap;
            else
                bitmap = BitmapFactory.decodeResource(resources, resId, options);
        }
        else
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, resId, options);
            options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
            options.inJustDecodeBounds = false;
            // Resource ids are cached under their decimal string form; a failed decode gives null
            // here because addBitmap rejects it.
            bitmap = addBitmap(resId + "", BitmapFactory.decodeResource(resources, resId, options), options);
        }
        return bitmap;
    }


    public static Bitmap getScaledBitmap(String filePath, int requiredWidth, int requiredHeight)
    {
        Bitmap bitmap = null;
        BitmapOption bitmapOption = getCachedBitmap(filePath);
        if (bitmapOption != null)
        {
            int cachedInSampleSize = bitmapOption.options.inSampleSize;
            BitmapFactory.Options options = decodeInJustDecodeBounds(filePath);
            options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
            options.inJustDecodeBounds = false;
            if (cachedInSampleSize == options.inSampleSize)
                bitmap = bitmapOption.bitmap;
            else
                bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        else
        {
            BitmapFactory.Options options = decodeInJustDecodeBounds(filePath);
            options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
            options.inJustDecodeBounds = false;
            // First attempt is a plain file decode at the computed sample size; the fallbacks
            // below run only when it returns null.
            bitmap = BitmapFactory.decodeFile(filePath, options);
            if (bitmap == null)
            {
                try
                {
                    // A path containing media?id= is opened as a URL and streamed. A success is
                    // cached and returned at once, while any exception, including a malformed URL,
                    // is only logged before falling through.
                    if (filePath.contains("media?id="))
                    {
                        URL url = new URL(filePath);
                        bitmap = BitmapFactory.decodeStream(new BufferedInputStream(url.openStream()), null, options);
                        if (bitmap != null)
                            return addBitmap(filePath, bitmap, options);
                    }
                } catch (Exception e)
                {
                    CustomLog.e(TAG, e.getMessage());
                }
                File image = new File(filePath);
                if (image.exists())
                    try
                    {
                        bitmap = BitmapFactory.decodeStream(new BufferedInputStream(new FileInputStream(image)), null, options);
                    } catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                // The last resort decodes without options, so at full size, yet the entry is
                // cached with the computed options.
                if (bitmap == null)
                    bitmap = BitmapFactory.decodeFile(filePath);
            }
            if (bitmap == null)
            {
                CustomLog.e(TAG, "Unable to decode file: " + filePath);
            }
            else
                bitmap = addBitmap(filePath, bitmap, options);
        }
        return bitmap;
    }


    /**
     * Fills outWidth and outHeight without allocating pixels. If decoding fails, these are not
     * positive, so calculateInSampleSize returns 1 for any positive requested size.
     */
    private static BitmapFactory.Options decodeInJustDecodeBounds(String filePath)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return options;
    }


    /**
     * Doubles the factor while both half-dimensions divided by it still exceed the request. For a
     * 4000x3000 image with 500x500 requested, the halves are 2000 and 1500; the check passes at 1
     * and 2 and fails at 4 (375 is not above 500). So 4 is returned and the image decodes at
     * 1000x750.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {

        //Raw image height & width
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if ( height > reqHeight || width > reqWidth )
        {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ( (halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth )
                //Helps to calculate the largest inSampleSize value that is a power of 2 and keeps both dimensions larger than requested
                inSampleSize *= 2;
        }
        return inSampleSize;
    }


    /**
     * Scales uniformly so the height becomes newHeight; 200x100 to height 50 gives scale 0.5 on
     * both axes and a 100x50 result. A null input returns null.
     */
    public static Bitmap getWidthResizedBitmap(Bitmap bitmap, float newHeight)
    {
        if (bitmap == null)
            return null;
        else
        {
            float origHeight = bitmap.getHeight();
            float origWidth = bitmap.getWidth();
            float newWidth = origWidth / origHeight * newHeight;
            float scaleHeight = newHeight / origHeight;
            float scaleWidth = newWidth / origWidth;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            return Bitmap.createBitmap(bitmap, 0, 0, (int) origWidth, (int) origHeight, matrix, true);
        }
    }


    /**
     * Fixes the width instead: 200x100 to width 100 computes newHeight 50, scaling both sides by
     * 0.5.
     */
    public static Bitmap getHeightResizedBitmap(Bitmap bitmap, float newWidth)
    {
        if (bitmap == null)
            return null;
        else
        {
            float origHeight = bitmap.getHeight();
            float origWidth = bitmap.getWidth();
            float newHeight = newWidth * origHeight / origWidth;
            float scaleHeight = newHeight / origHeight;
            float scaleWidth = newWidth / origWidth;
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            return Bitmap.createBitmap(bitmap, 0, 0, (int) origWidth, (int) origHeight, matrix, true);
        }
    }


    /**
     * Filtering is on; a 40x20 badge with factor 1.5 becomes 60x20.
     */
    public static Bitmap stretchBadge(Bitmap badge, float factor)
    {
        // Only the width is stretched, and only once.
        Matrix matrix = new Matrix();
        matrix.postScale(factor, 1);
        return Bitmap.createBitmap(badge, 0, 0, badge.getWidth(), badge.getHeight(), matrix, true);
    }


    /**
     * Cache entry whose stored options decide, through inSampleSize, whether the bitmap can be
     * reused.
     */
    private static class BitmapOption
    {
        public Bitmap bitmap;
        public BitmapFactory.Options options;


        public BitmapOption(Bitmap bitmap, BitmapFactory.Options options)
        {
            this.bitmap = bitmap;
            this.options = options;
        }
    }

}
