/*
 * Loads a drawable off the main thread through App.getDrawableResource, using the first argument
 * passed to execute as the resource. The target view is held only weakly, so the task does not
 * keep it alive and getView returns null once it has been collected.
 */
package com.zalvovo.app.utils;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;

import com.zalvovo.app.App;
import com.zalvovo.app.initialisation.Item;

import java.lang.ref.WeakReference;

public class AsyncBitmapTask extends AsyncTask<String, Void, BitmapDrawable>
{
    private final WeakReference< View > viewReference;
    private final Item item;
    private final int requiredWidth;


    public AsyncBitmapTask(final View view, final Item item, final int requiredWidth)
    {
        viewReference = new WeakReference<View>(view);
        this.item = item;
        this.requiredWidth = requiredWidth;
    }


    public View getView()
    {
        if (viewReference != null)
            return viewReference.get();
        else
            return null;
    }


    @Override
    protected BitmapDrawable doInBackground(final String... params)
    {
        final BitmapDrawable result;
        // A non-null iconWidth on the item takes precedence over the width given to the
        // constructor; the last argument is 0 in both cases.
        if (item != null && item.iconWidth != null)
            result = App.getDrawableResource(params[0], item.iconWidth, 0);
        else
            result = App.getDrawableResource(params[0], requiredWidth, 0);
        return result;
    }
}
