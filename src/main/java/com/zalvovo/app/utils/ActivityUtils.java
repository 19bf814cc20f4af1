package com.zalvovo.app.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ActivityUtils {

    /**
     * Reports whether the top activity of the topmost running task belongs to packageName.
     * getRunningTasks(1) returns at most one task; with none, the app is not in the foreground.
     */
    public static boolean isAppInForeground(final Context context, final String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
        if (taskInfo.isEmpty())
            return false;
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        String appName = componentInfo.getPackageName();
        return appName.equals(packageName);
    }

}
