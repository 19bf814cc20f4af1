package com.zalvovo.app.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalvovo.app.App;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncListenerImpl;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.ActivityUtils;
import com.zalvovo.app.utils.Reflection;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles GCM intents on the IntentService worker thread, one at a time. Registration updates,
 * plain notifications and sync-then-notify pushes take separate paths.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = GcmIntentService.class.getSimpleName();

    public static final String PROPERTY_NOTIFICATION_ID = "notification_id";

    NotificationCompat.Builder builder;

    /**
     * Set once, when the service object is created, from the low 32 bits of the millisecond clock,
     * so it can be negative. Every notification this instance posts reuses it.
     */
    public int NOTIFICATION_ID = (int)System.currentTimeMillis(); // Unique ID per message
    /**
     * Fixed id, so each new stacked summary replaces the previous one instead of adding another.
     */
    private int SUMMARY_NOTIFICATION_ID = -2;

    private NotificationManagerCompat mNotificationManagerCompat;

    public GcmIntentService() {
        super(TAG);
    }

    /**
     * Every path ends with completeWakefulIntent, so the wakeful intent is completed exactly once
     * per delivery.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final Context context = this.getApplicationContext();

        //== Handle GCM push notification with changed registration ID
        if (intent.getExtras() != null && intent.getExtras().containsKey("registration_id")) {
            //== Intent contains new registration ID
            String regIdFromIntent = intent.getExtras().getString("registration_id");
            // The id in the intent is the current one: a differing id is logged, and the new id is
            // stored in either case, also when no id exists yet.
            String regId = Gcm.getRegistrationId(context);
            if (regId!=null) {
                if (!regId.equals(regIdFromIntent)) {
                    CustomLog.e(TAG, "Different regIds: [idFromIntent] " + regIdFromIntent + "\n[regId] " + regId);
                }
            }
            Gcm.storeRegistrationId(context, regIdFromIntent);
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE);
            // The flag is read under LoginActivity's tag and defaults to false. While it is unset,
            // the notification is shown without starting a sync.
            if (!sharedPreferences.getBoolean(LoginActivity.getStaticTag(), false)) {
                handleNotification(intent);
                GcmBroadcastReceiver.completeWakefulIntent(intent);
                return;
            }

            //== Handle other GCM push notifications
            onPushReceived(context, intent);
            GcmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        //== Handle GCM push notification with changed registration ID
        handleNotification( intent );
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    protected void handleNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // Intents without extras or without a GCM message type are ignored. isEmpty() also forces
        // the Bundle to be unparcelled before it is read.
        if (!extras.isEmpty() && messageType!=null) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; any message types
             * not handled here are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
    }

    /*
     * Method is called, whenever a message is received from push service,
     * i.e. app is resumed or was in background.
     */
    protected void onPushReceived(final Context context, final Intent intent) {
        //== Check, whether app is in background or foreground
        boolean inForeground = ActivityUtils.isAppInForeground(context, App.getInstance().getPackageName());
        // In the foreground the notification waits until the sync reports onSyncFinished. In the
        // background the sync is started and the notification is posted at once, without waiting.
        if (inForeground) {
            SyncListenerImpl syncListener = new SyncListenerImpl() {
                @Override
                public void onSyncFinished() {
                    handleNotification(intent);
                }
            };
            System.out.println();
            // The argument objects must match the listed parameter types in count and order.
            SyncTask syncTask = Reflection.newInstance(context, SyncTask.class, new Class[]{FragmentActivity.class, SyncListener.class}, new Object[]{MainFragmentActivity.getInstance(), syncListener});
            syncTask.start();
        } else {
            SyncTask syncTask = Reflection.newInstance(context, SyncTask.class, Context.class, context);
            syncTask.start();
            handleNotification(intent);
        }
    }

    /**
     * Create a notification to inform the user that server has sent a message.
     */
    protected void sendNotification(Bundle extras) {
        // These defaults stay when the push carries no "title" or "message" key.
        String title = App.getStringResource(R.string.app_name);
        String message = "Neue Erinnerung";
        if (extras != null) {
            if (extras.containsKey("title")) {
                title = extras.getString("title");
            }
            if (extras.containsKey("message")) {
                message = extras.getString("message");
            }
        }

        //== Create PendingIntent which starts the right activity at right position
        // with optional payload

        extras.putInt("notificationId", NOTIFICATION_ID);

        // With CLEAR_TOP and SINGLE_TOP, a running instance at the top gets the intent through
        // onNewIntent and is not recreated.
        Intent mainActivityDirect = new Intent(this, Reflection.getExtendedClass(this, MainFragmentActivity.class));

        mainActivityDirect.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        mainActivityDirect.putExtras(extras);
        // Intents that differ only in extras count as equal: FLAG_UPDATE_CURRENT puts this
        // message's extras into an already existing PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainActivityDirect, PendingIntent.FLAG_UPDATE_CURRENT);

        extras.putInt("notificationId", NOTIFICATION_ID);

        mNotificationManagerCompat = NotificationManagerCompat.from(this);

        // Returns true when stored entries exist. Only the group summary is posted then, and the
        // single notification is skipped.
        boolean stack = stackNotifications(App.getStringResource(R.string.app_name), title, message, contentIntent);
        if (!stack) {
            //== Create Notification with title, message and icon.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            //== Set the PendingIntent as the content Intent and set dismiss on click from the statusbar
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setAutoCancel(true);
            sendNotification(mBuilder);
            // Stored so that the next message can cancel this notification and list its text in
            // the summary.
            storeNotificationId(NOTIFICATION_ID, message);
        }
    }

    private void sendNotification(String msg) {
        NotificationCompat.Builder mBuilder = null;
        Intent mainActivityDirect = new Intent(this, MainFragmentActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainActivityDirect, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("GCM Notification")
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setAutoCancel(true);
        mNotificationManagerCompat = NotificationManagerCompat.from(this);
        mNotificationManagerCompat.notify(NOTIFICATION_ID, mBuilder.build());
        storeNotificationId(NOTIFICATION_ID, msg);
    }

    /**
     * Precondition: mNotificationManagerCompat must already be set, as sendNotification(Bundle)
     * does first. Stored entries are not removed here, so summary lines pile up until the clear
     * methods run.
     */
    protected boolean stackNotifications(String group, String title, String message, PendingIntent contentIntent) {
        //== Stack multiple notifications if stored notification ids can be found
        boolean stackNotifications = true;
        ArrayList<String> notificationIds = getNotificationIds();
        if (notificationIds.isEmpty()) {
            stackNotifications = false;
        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            inboxStyle.setSummaryText(App.getStringResource(R.string.lbl_newMessages));
            // Lines follow the order of the preferences map, not arrival order. Entries that fail
            // to parse are logged and skipped.
            for (String tmp : notificationIds) {
                try {
                    JSONObject jsonObj = new JSONObject(tmp);
                    inboxStyle.addLine(jsonObj.getString("message"));
                    // Cancels the single notification behind each stored entry, so only the
                    // summary stays visible.
                    mNotificationManagerCompat.cancel(jsonObj.getInt("id"));
                } catch (JSONException e) {
                    CustomLog.e(TAG, e.getMessage());
                }
            }
            //== Add new message line
            inboxStyle.addLine(message);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(title)
                    .setContentText(App.getStringResource(R.string.lbl_newMessages))
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(contentIntent)
                    .setStyle(inboxStyle)
                    .setGroup(group)
                    .setGroupSummary(true)
                    .setAutoCancel(true);
            mNotificationManagerCompat.notify(SUMMARY_NOTIFICATION_ID, builder.build());
            // Stored under the new id even though only the summary shows. Later stacking tries to
            // cancel that id too.
            storeNotificationId(NOTIFICATION_ID, message);
        }
        return stackNotifications;
    }

    protected void sendNotification(NotificationCompat.Builder builder) {
        // Needs mNotificationManagerCompat to be assigned beforehand.
        mNotificationManagerCompat.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Store notification ID and message for referencing single notifications.
     * @param id : Notification ID, e.g. 128866330
     * @param message : Message
     */
    public void storeNotificationId(int id, String message) {
        try {
            SharedPreferences prefs = getSharedPreferences("preferencesNotificationIds", Context.MODE_PRIVATE);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("id", id);
            jsonObj.put("message", message);
            // The key is "id_" plus the id, e.g. 128866330 gives "id_128866330". The same id
            // overwrites its entry. commit() writes before returning.
            prefs.edit().putString("id_" + id, jsonObj.toString()).commit();
        } catch (JSONException e) {
            CustomLog.e(TAG, e.getMessage(), Thread.currentThread().getStackTrace());
        }
    }

    /**
     * Retrieve all stored notification entries the user has not picked yet.
     * @return A list of all stored entries (JSON with id and message)
     */
    protected ArrayList<String> getNotificationIds() {
        ArrayList<String> notificationIds = new ArrayList<String>();
        SharedPreferences prefs = getSharedPreferences("preferencesNotificationIds", Context.MODE_PRIVATE);
        Map<String,?> notIds = prefs.getAll();
        Set<String> keys = notIds.keySet();
        for(String key : keys) {
            // The cast holds because every writer to this preferences file stores strings.
            String notId = (String)notIds.get(key);
            notificationIds.add(notId);
        }
        return notificationIds;
    }

    /**
     * Remove notification ID from storage referencing notification message and clear notification message from status bar.
     * @param id
     * @param context
     */
    public static void clearNotificationIdAndMessage(int id, Context context) {
        clearNotification(id, context);
        clearNotificationMessage(id, context);
    }

    /**
     * Remove all notification IDs from storage referencing notification message and clear all notification messages from status bar.
     * @param context
     */
    public static void clearAllNotificationIdAndMessage(Context context) {
        clearAllNotifications(context);
        clearAllNotificationMessages(context);
    }

    /**
     * Remove notification ID from storage. Notification message in status bar untouched.
     * @param id
     * @param context
     */
    public static void clearNotification(int id, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferencesNotificationIds", Context.MODE_PRIVATE);
        // Removes only the stored entry. A posted single or summary notification stays.
        prefs.edit().remove("id_"+id).commit();
    }

    /**
     * Remove all notification IDs from storage. Notification messages in status bar untouched.
     * @param context
     */
    public static void clearAllNotifications(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences("preferencesNotificationIds", Context.MODE_PRIVATE);
        myPrefs.edit().clear().commit();
    }

    /**
     * Clear notification message of given notification ID from status bar.
     * @param id
     * @param context
     */
    public static void clearNotificationMessage(int id, Context context) {
        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(context);
        mNotificationManagerCompat.cancel(id);
    }

    /**
     * Clear all notification messages from status bar.
     * @param context
     */
    public static void clearAllNotificationMessages(Context context) {
        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(context);
        mNotificationManagerCompat.cancelAll();
    }

}
