package com.zalvovo.app.praxis_app.push;

import android.content.Context;
import android.content.Intent;

import com.zalvovo.app.activities.MainFragmentActivity;

/**
 * Praxis App customization of the {@link com.zalvovo.app.push.GcmIntentService}
 *
 * Supposed to be instantiated by android as a service, will react on PUSH messages from the GCM service
 */
public class GcmIntentService extends com.zalvovo.app.push.GcmIntentService {

    /**
     * Only the order of steps changes here. The push itself is still handled completely by the
     * base implementation.
     */
    @Override
    protected void onPushReceived(Context context, Intent args) {
        //Return to home screen before handling the push message
        MainFragmentActivity.returnToHomeScreenStatic();
        super.onPushReceived(context, args);
    }
}
