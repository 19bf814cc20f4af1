package com.zalvovo.app.utils;

import android.content.Context;

public class Intent
{
    private Intent()
    {
        //Not used
    }


    /**
     * An explicit intent that starts the given component.
     */
    public static android.content.Intent newIntent(Context context, Class<?> cls)
    {
        return new android.content.Intent(context, cls);
    }
}
