package com.zalvovo.app.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zalvovo.app.utils.Reflection;

/**
 * Receives the GCM intents and hands them, holding a wake lock, to the app's GcmIntentService (the
 * variant's where one exists), which completes the wakeful intent when done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Class<?> service = Reflection.getExtendedClass(context, GcmIntentService.class);
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), service.getName())));
    }
}
