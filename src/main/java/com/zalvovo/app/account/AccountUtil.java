/*
 * Persists login values through a static API in the private "credentials" SharedPreferences file,
 * committing each write synchronously and returning null or 0 on reads when no application
 * instance is available. The ticket is also cached in a static field, and every ticket write
 * stores the current time under the expiration key. getExpirationCheckedAlfTicket uses that time
 * to hide the ticket once two hours have passed. resetAlfTicket clears the cache, the stored
 * ticket and the anchor together.
 */
package com.zalvovo.app.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovo.app.App;
import com.zalvovo.app.utils.filelog.CustomLog;

public class AccountUtil {
    private static final String TAG = AccountUtil.class.getSimpleName();
    /**
     * 120 * 60 * 1000 = 7,200,000 ms, two hours; the int product fits before widening to long.
     */
    private static final long EXPIRATION_DURATION = 120 * 60 * 1000; // in
    // milliseconds
    private static final String CREDENTIALS = "credentials";

    /**
     * Only putCredential, resetAlfTicket and the lazy load in getExpirationCheckedAlfTicket change
     * this cache.
     */
    private static String alfTicket;

    /**
     * Constant names serve as preference keys via name(); ALF_TICKET_EXPIRATION and ANCHOR hold
     * longs, the others strings.
     */
    public enum Credential {
        USERNAME, PASSWORD, ALF_TICKET, ALF_TICKET_EXPIRATION, ANCHOR
    }

    public static void storeCredentials(String username, String password) {
        Context context = getContext();
        if (context == null) {
            CustomLog.e(TAG, "Unable to store credentials - context == null");
            return;
        }

        SharedPreferences spf = context.getSharedPreferences(CREDENTIALS, Context.MODE_PRIVATE);
        // commit blocks until both values are written, so an immediate read sees them.
        spf.edit().putString(Credential.USERNAME.name(), username).putString(Credential.PASSWORD.name(), password).commit();
    }

    public static void putCredential(Credential credential, String value) {
        Context context = getContext();
        if (context == null) {
            CustomLog.e(TAG, "Unable to store credential: " + credential.name() + " - context == null");
            return;
        }

        SharedPreferences spf = context.getSharedPreferences(CREDENTIALS, Context.MODE_PRIVATE);
        spf.edit().putString(credential.name(), value).commit();

        // A ticket write also refreshes the cache and stamps the write time; a null ticket stores
        // 0, which any later check treats as expired.
        if (credential == Credential.ALF_TICKET) {
            alfTicket = value;
            spf = context.getSharedPreferences(CREDENTIALS, Context.MODE_PRIVATE);
            spf.edit().putLong(Credential.ALF_TICKET_EXPIRATION.name(), value != null ? System.currentTimeMillis() : 0).commit();
        }
    }

    public static void putAnchor(long anchor) {
        Context context = getContext();
        if (context == null) {
            CustomLog.e(TAG, "Unable to store credential: " + Credential.ANCHOR.name() + " - context == null");
            return;
        }

        SharedPreferences spf = context.getSharedPreferences(CREDENTIALS, Context.MODE_PRIVATE);
        spf.edit().putLong(Credential.ANCHOR.name(), anchor).commit();
    }

    public static long getAnchor() {
        return AccountUtil.getLong(Credential.ANCHOR);
    }

    /**
     * Gives 0 when there is no context or the key is absent, so a missing timestamp counts as
     * expired.
     */
    private static long getLong(Credential credential) {
        long result = 0L;
        Context context = getContext();
        if (context == null) {
            CustomLog.e(TAG, "Unable to return credential: " + credential.name() + " - context == null");
        } else {
            SharedPreferences spf = context.getSharedPreferences(CREDENTIALS, Context.MODE_PRIVATE);
            result = spf.getLong(credential.name(), 0L);
        }
        return result;
    }

    public static String getCredential(Credential credential) {
        String result = null;
        Context context = getContext();
        if (context == null) {
            CustomLog.e(TAG, "Unable to return credential: " + credential.name() + " - context == null");
        } else {
            SharedPreferences spf = context.getSharedPreferences(CREDENTIALS, Context.MODE_PRIVATE);
            result = spf.getString(credential.name(), null);
        }
        return result;
    }

    /**
     * Example: a ticket stored at 1,000,000 and read at 8,200,001 gives a difference of 7,200,001,
     * so the result is null; at exactly 7,200,000 the ticket is still returned.
     */
    public static String getExpirationCheckedAlfTicket(Context context) {
        // A null stored value leaves the cache null, so the load is retried on the next call.
        if (alfTicket == null) {
            alfTicket = AccountUtil.getCredential(Credential.ALF_TICKET);
        }

        long ticketTime = AccountUtil.getLong(Credential.ALF_TICKET_EXPIRATION);

        if (System.currentTimeMillis() - ticketTime > EXPIRATION_DURATION) {
            return null;
        }

        return alfTicket;
    }

    /**
     * The putCredential call also zeroes the timestamp, and the anchor returns to 0.
     */
    public static void resetAlfTicket() {
        alfTicket = null;
        AccountUtil.putCredential(Credential.ALF_TICKET, null);
        AccountUtil.putAnchor(0L);
    }

    private static Context getContext() {
        return App.getInstance();
    }

}
