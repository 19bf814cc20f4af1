/*
 * Registers the device for GCM push messages and reports the registration to the backend. The
 * constructor runs register() at once: given an alf ticket and Play Services, it reuses a stored
 * id or starts registerInBackground. That task obtains an id and posts it to the push login URL.
 * Only when the post succeeds does it store the id with the app version and set the
 * registered-on-backend flag. Persistent state lives in one SharedPreferences file named after the
 * class. The static regid is shared by every instance and is read when the registration JSON is
 * built.
 */
package com.zalvovo.app.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalvovo.app.App;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.web.WebUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * PUSH notifications by Google
 */
public class Gcm {

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference keys. The id, the versionCode it was saved under and the registered-on-backend
     * flag together decide in getRegistrationId whether a stored id is reused.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Also serves as the SharedPreferences file name used by every method here and as the retry
     * dialog's tag.
     */
    private static final String TAG = Gcm.class.getSimpleName();
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REGISTERED_ON_BACKEND = "registeredOnBackend";

    /**
     * Sender ID (project number) used for the GCM registration.
     */
    protected static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Created in register(), and created again in the background task if it is still null.
     */
    GoogleCloudMessaging gcm;

    AtomicInteger msgId = new AtomicInteger();
    Context context;

    SharedPreferences prefs;
    /**
     * Static, so it is set by register() and registerInBackground and read by
     * getRegisterForPushJSON as deviceToken, including from static callers that have no instance.
     */
    static String regid;

    public Gcm(Context context) {
        this.context = context;
        register();
    }

    private void register() {
        // Without a ticket from getExpirationCheckedAlfTicket, the method only logs and returns.
        if (AccountUtil.getExpirationCheckedAlfTicket(context) != null) {
            // Check device for Play Services APK. If check succeeds, proceed with
            //  GCM registration.
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(context);
                regid = getRegistrationId(context);

                // TextUtils.isEmpty covers both null (not registered on the backend) and "" (no id
                // stored, or the app was updated), so either case starts a new registration. A
                // usable stored id is left as it is.
                if (TextUtils.isEmpty(regid)) {
                    RegisterListener l = new RegisterListener() {

                        // Retry state lives in this listener instance, so each new Gcm starts
                        // again at zero attempts.
                        private final int MAX_NUMBER_OF_ATTEMPT = 3;
                        private int attemptCount = 0;

                        public void register() {
                            registerInBackground(this);
                        }

                        @Override
                        public void onRegistrationFailed() {

                            // The old count is compared before it is incremented, so with a limit
                            // of 3 the retry dialog appears for counts 0, 1 and 2 and not on a
                            // fourth failure. The dialog needs an ActionBarActivity context to
                            // show.
                            if (attemptCount++ < MAX_NUMBER_OF_ATTEMPT && context instanceof ActionBarActivity) {
                                new DialogFragment.Builder(DialogFragment.Type.ALERT)
                                    .setTag(TAG)
                                    .setTitle(R.string.msg_error)
                                    .setMessage(R.string.msg_registerForPushAgain)
                                    .setListener(new DialogFragment.DialogListenerImpl() {
                                        @Override
                                        public void onCancelOrDismiss() {
                                            DialogFragment.dismissDialog((ActionBarActivity) context, TAG);
                                        }

                                        @Override
                                        public void onAccept() {
                                            // Starts another background registration, and its
                                            // outcome reaches onRegistrationFailed again on
                                            // failure.
                                            register();
                                            DialogFragment.dismissDialog((ActionBarActivity) context, TAG);
                                        }
                                    }).build().show((ActionBarActivity) context);
                            }
                        }
                    };
                    // The first attempt already goes through the listener, so its failure shows
                    // the first retry dialog.
                    registerInBackground(l);
                }
            } else {
                CustomLog.i(TAG, "No valid Google Play Services APK found.");
            }
        } else {
            CustomLog.i(TAG, "No valid AlfTicket");
        }
    }
    private interface RegisterListener {
        void onRegistrationFailed();
    }

    /**
     * gets the last storedRegistrationId
     * @return application's registration id, an empty string if there is no existing
     *         registration stored, or null if not registered on the backend.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // The backend flag is checked first, so an id stored without backend confirmation is
        // reported as null.
        if (! prefs.getBoolean(PROPERTY_REGISTERED_ON_BACKEND, false)) {
            return null;
        }

        String registrationId = prefs.getString(PROPERTY_REG_ID, "");

        if (registrationId == null || "".equals(registrationId)) {
            CustomLog.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        // A missing version defaults to Integer.MIN_VALUE, which no positive versionCode equals,
        // so it counts as an app update.
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            CustomLog.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // A NameNotFoundException for the app's own package is turned into an unchecked
        // RuntimeException.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground(final RegisterListener listener) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Stays empty unless both GCM and the backend succeed. Any exception also leaves
                // it empty, which onPostExecute passes to the listener as a failure.
                String msg = "";

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }

                    // A blocking network call, hence it runs in doInBackground. regid is updated
                    // even when the backend step below fails.
                    regid = gcm.register(SENDER_ID);

                    if (regid != null) {
                        CustomLog.i(TAG, "Device registered, registration ID="+regid);
                        // The id is saved only after the backend accepted it, so a rejected id is
                        // not reused on the next start.
                        if (sendRegistrationIdToBackend()) {

                            storeRegistrationId(context, regid);

                            msg = "success";
                        }
                    }
                } catch (Exception ex) {
                    CustomLog.e(TAG, ex.getMessage());
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

                if (msg == null) {
                    CustomLog.e(TAG, "Unable to register for push");
                } else if ("success".equals(msg)) {
                    // The backend flag is set on the main thread after the id was stored in the
                    // background, which is the combination getRegistrationId requires.
                    storeRegisteredOnBackend(context, true);
                    CustomLog.i(TAG, "Successfully registered for PUSH");
                } else if (listener != null) {
                    // An empty result goes to the listener, which may offer a retry dialog.
                    listener.onRegistrationFailed();
                }
            }
        }.execute();
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Saving the versionCode lets getRegistrationId discard the id after an app update.
        int appVersion = getAppVersion(context);
        CustomLog.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    public static void deleteRegistrationId(Context context) {
        // Clears the whole preferences file, including the version and the backend flag, not only
        // the id.
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void storeRegisteredOnBackend(Context context, boolean successfullyRegistered) {
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(PROPERTY_REGISTERED_ON_BACKEND, successfullyRegistered).commit();
    }

    public static void deleteRegisteredOnBackend(Context context, boolean successfullyRegistered) {
        // Removes only the backend flag, so getRegistrationId returns null afterwards while the id
        // stays stored.
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().remove(PROPERTY_REGISTERED_ON_BACKEND).commit();
    }

    /**
     * Method to register this account/device pair within the server.
     */
    private boolean sendRegistrationIdToBackend() {
        // Returns false when no JSON could be built, when building the URL throws, or when the web
        // service reports failure.
        boolean success = false;

        JSONObject json;
        try {

            json = getRegisterForPushJSON(context);

            if (json != null) {

                String urlString = WebUtil.getPushLoginUrl();
                // The alf ticket is appended to the push login URL before the registration JSON is
                // posted.
                urlString = WebUtil.addAlfTicket(urlString, context);
                URL url = new URL(urlString);

                success = WebUtil.callJsonWebService(url, json.toString().getBytes(), WebUtil.RequestMethod.POST.name(), context);
            }

        } catch (Exception e) {
            CustomLog.e(TAG, e.getMessage());
        }

        return success;
    }

    /**
     * Creates the JSON Object for PUSH registration
     */
    public static JSONObject getRegisterForPushJSON(final Context context) {

        // Any Throwable while building the object yields null instead of a partly filled object.
        JSONObject json = null;

        try {
            json = new JSONObject();

            String cell = ((TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE)).getDeviceId();

            json.put("deviceId", cell);
            json.put("deviceType", Build.MODEL);
            // deviceToken is whatever the static regid holds at call time, i.e. the last id
            // obtained in this process.
            json.put("deviceToken", regid);
            json.put("osType", "android");
            json.put("application", App.getAppConfiguration().appName);
            json.put("osVersion", Build.VERSION.RELEASE);

        } catch (Throwable e) {
            json = null;
        }
        return json;
    }

    /**
     * Send unregistration for a user on the back-end to stop push messages
     *
     */
    public static WebUtil.CallWebService sendUnregistrationIdToBackend(Context context, WebUtil.CallWebServiceInterface listener, String alfTicket) {

        // Stays null when alfTicket is null or the URL cannot be built. Otherwise the configured
        // CallWebService is returned to the caller.
        WebUtil.CallWebService result = null;

        if (alfTicket != null) {

            try {

                JSONObject json = getRegisterForPushJSON(context);

                // The logout endpoint is built from the configured protocol and host, and the
                // alfTicket passed in is added to it on the next line.
                String urlString = WebUtil.getValue(WebUtil.Item.PROTOCOL) + WebUtil.getValue(WebUtil.Item.HOST) + "/repository/service" + "/sync/1/event/logout";

                URL url = new URL(WebUtil.addAlfTicket(urlString, alfTicket));

                result = new WebUtil.CallWebService(context, url, WebUtil.WebService.callJsonWebService)
                    .setJson(json)
                    .setListener(listener)
                    .setRequestMethod(WebUtil.RequestMethod.POST)
                    .appendAlfTicket(false);

                CustomLog.i(TAG, "sendUnregistrationIdToBackend: " + json);

            } catch (MalformedURLException e) {
                CustomLog.e(TAG, e.getMessage());
            } catch (IOException e) {
                CustomLog.e(TAG, e.getMessage());
            }
        }

        return result;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    public boolean checkPlayServices() {
        // Any result other than SUCCESS returns false. A user-recoverable error also shows the
        // Play Services dialog, but only when context is an ActionBarActivity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                if (context instanceof ActionBarActivity) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, (ActionBarActivity) context, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            } else {
                CustomLog.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }
}
