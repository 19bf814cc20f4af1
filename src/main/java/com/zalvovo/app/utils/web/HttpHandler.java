/*
 * Turns sms:, tel: and mailto: link URLs into Android intents and starts them from the given
 * activity, with each static method working alone and sharing no state. The SMS and dial handlers
 * return whether starting the activity succeeded, while the mail handler returns whether the URL
 * was a mailto link at all. The mail handler also drops a placeholder recipient so the user picks
 * addresses in the mail client.
 */
package com.zalvovo.app.utils.web;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zalvovo.app.App;
import com.zalvovo.app.zalvovo_app.R;

public class HttpHandler {

    /**
     * Placeholder address matched exactly against each parsed To entry; matches are left out of
     * the recipient list.
     */
    public final static String DUMMY_RECIPIENT = "YourFriend@dummy.com";

    /**
     * Returns true only if startActivity returned without throwing; any exception is printed and
     * yields false.
     */
    public static boolean handleSmsLink(FragmentActivity activity, String url) {
        boolean hadAccessToSms = false;

        try {
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);

            // The query part is cut from the intent data, so sms:123?body=Hi gives data sms:123.
            if (url.contains("?"))
                smsIntent.setData(Uri.parse(url.substring(0, url.indexOf("?"))));
            else
                smsIntent.setData(Uri.parse(url));

            // Everything after the first body= up to the end of the URL becomes the message text,
            // so for sms:123?body=Hi the text is Hi.
            if (url.contains("body="))
                smsIntent.putExtra("sms_body", url.substring(url.indexOf("body=") + 5, url.length()));

            activity.startActivity(smsIntent);
            hadAccessToSms = true;
        } catch (Exception any) {
            any.printStackTrace();
        }

        return hadAccessToSms;
    }

    /**
     * Opens the dialer prefilled with the number rather than placing a call; returns false if
     * starting it throws.
     */
    public static boolean handleTelLink(Activity activity, String url) {
        boolean hadAccessToDialer = false;

        try {
            Intent telIntent = new Intent(Intent.ACTION_DIAL);
            telIntent.setData(Uri.parse(url));
            activity.startActivity(telIntent);
            hadAccessToDialer = true;
        } catch (Exception any) {
            any.printStackTrace();
        }

        return hadAccessToDialer;
    }

    /**
     * Returns true for any mailto URL, even if parsing fails, because the chooser is started after
     * the catch; other URLs return false with no side effects.
     */
    public static boolean handleMailTo(FragmentActivity activity, String url) {
        boolean toShouldBeIgnored = true;

        if (MailTo.isMailTo(url)) {
            // mask every colon except the scheme's so MailTo parsing keeps them intact
            String cleanedUrl = url.replace(":", "DOPPELPUNKT").replaceFirst("DOPPELPUNKT", ":");
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");

            try {
                MailTo mt = MailTo.parse(cleanedUrl);

                String subject = mt.getSubject();
                if (subject != null) {
                    subject = subject.replace("DOPPELPUNKT", ":");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                }

                String body = mt.getBody();
                if (body != null) {
                    body = body.replace("DOPPELPUNKT", ":");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                }

                String cc = mt.getCc();
                if (cc != null) {
                    cc = cc.replace("DOPPELPUNKT", ":");
                    emailIntent.putExtra(Intent.EXTRA_CC, cc);
                }

                String to = mt.getTo();
                // Recipients are split on a comma plus a space only, so a list joined by a bare
                // comma stays one entry.
                String toList[] = to.split(", ");
                for (int x = 0; x < toList.length; x++) {
                    if (DUMMY_RECIPIENT.equals(toList[x])) {
                        // omit this recipient, since it has not been assigned by the user yet
                        toList[x] = null;
                    } else {
                        toShouldBeIgnored = false;
                    }
                }
                if (!toShouldBeIgnored) // add recipients from link to email, but only if at least one real recipient remains
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, toList);
            } catch (Exception e) {
                // A parse failure keeps whatever extras were already added, and the chooser is
                // still shown.
                System.out.println("Error parsing MailTo");
            }
            activity.startActivity(Intent.createChooser(emailIntent, App.getStringResource(R.string.msg_chooseEmailClient)));

            return true;
        } else {
            return false;
        }
    }
}
