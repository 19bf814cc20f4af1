/*
 * Exercises push delivery inside Robolectric: registration with the test server after login, GCM's
 * registration-id renewal, and RECEIVE messages that make the app sync and post notifications.
 * push(Intent) stands in for GCM. It sends the broadcast, idles the main looper so the receiver
 * runs, takes the service the receiver started and runs it by hand, because Robolectric only
 * records started services. shown reads every notification the shadow NotificationManager holds.
 * foreground fills the system's task list so the app counts as in front.
 */
package com.zalvovo.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.activities.TermsAndConditions;
import com.zalvovo.app.push.Gcm;
import com.zalvovo.app.push.GcmIntentService;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncListenerImpl;
import com.zalvovo.app.zalvovo_app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** I1-I3: push registration after login, a push message (sync, then notification), stacked notifications. */
public class PushTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Its shadow collects every notification the app posts; shown reads it.
	 */
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void deviceRegistersForPushAfterLogin() throws Exception {
		// The server files each registration under this device id, so the lookups below use the
		// same string.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		app.getSharedPreferences("sharedPreferences", 0).edit()
				.putBoolean(SplashScreen.getStaticTag(), true).putBoolean(TermsAndConditions.getStaticTag(), true).commit();
		ActivityController<MainFragmentActivity> main = AppDriver.launch();
		Activity login = AppDriver.next(main.get()).get();
		// The main screen is stopped while login covers it and restarted once login finishes. As
		// the failure test shows, the restart starts the registration.
		main.pause().stop();
		AppDriver.logIn(login, "demo", "demo");
		AppDriver.waitFor(login::isFinishing, 20000);
		main.restart().resume();

		AppDriver.waitFor(() -> server.registrations().containsKey("356938035643809"), 20000);
		JSONObject device = new JSONObject(server.registrations().get("356938035643809"));
		// The token sent is the registration id the app keeps.
		assertEquals(Gcm.getRegistrationId(app), device.getString("deviceToken"));
		assertEquals("android", device.getString("osType"));
		assertEquals("zalvovo", device.getString("application"));

		// GCM hands the app a new registration id: the app keeps that one
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(app.getPackageName()).putExtra("registration_id", "renewed"));
		// The wake lock this delivery took, kept so the test can wait for its release.
		PowerManager.WakeLock delivery = ShadowPowerManager.getLatestWakeLock();
		AppDriver.waitFor(() -> "renewed".equals(Gcm.getRegistrationId(app)), 10000);
		// the service goes on to post the intent's notification and completes the wakeful intent last: end after that
		AppDriver.waitFor(() -> !delivery.isHeld(), 10000);
	}

	@Test
	public void failedRegistrationAsksToTryAgain() throws Exception {
		ActivityController<MainFragmentActivity> main = AppDriver.home(true);
		// Stopping the server before the restart makes the registration request fail.
		server.stop();
		main.pause().stop().restart().resume();
		String again = "TextView: " + app.getString(R.string.msg_registerForPushAgain);
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && NavigationTest.dialog().contains(again), 20000);
		// The replacement server is assigned to the shared field, so the final wait reads its
		// registrations.
		server = AppDriver.startServer(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> !server.registrations().isEmpty(), 20000);
	}

	@Test
	public void sendErrorIsShownWithTheAppIcon() {
		// A send_error carries no title or message extra, yet the app still posts one
		// notification, which must have a small icon.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message_type", "send_error"));
		AppDriver.waitFor(() -> shown().size() == 1, 30000);
		assertNotNull(shown().get(0).getSmallIcon());
	}

	@Test
	public void pushMessageRunsASyncThenShowsItsNotification() throws Exception {
		foreground(AppDriver.home(true).get());
		long anchor = AccountUtil.getAnchor();
		List<Integer> shownAtSyncEnd = new ArrayList<>();
		// Records the notification count each time a sync finishes. The single 0 asserted below
		// shows the sync ended before the notification appeared.
		SyncListener.listener.add(new SyncListenerImpl() {
			@Override
			public void onSyncFinished() {
				shownAtSyncEnd.add(shown().size());
			}
		});
		push("Programme online");
		AppDriver.waitFor(() -> shown().size() == 1, 30000);
		assertEquals(Arrays.asList(0), shownAtSyncEnd);
		// The account anchor grows with each sync, so a larger value proves one ran.
		assertTrue(AccountUtil.getAnchor() > anchor);
		Notification notification = shown().get(0);
		assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Programme online", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void pushWithNoRunningTaskShowsItsNotificationAtOnceAndSyncs() throws Exception {
		// the system reports no running task: the app is in the background
		AppDriver.home(true);
		long anchor = AccountUtil.getAnchor();
		push("Programme online");
		AppDriver.waitFor(() -> shown().size() == 1, 30000);
		// Both the notification and the sync must happen; their order is not checked here.
		AppDriver.waitFor(() -> AccountUtil.getAnchor() > anchor, 30000);
	}

	@Test
	public void messagesStackIntoOneSummaryWhichTheMainScreenClears() throws Exception {
		ActivityController<MainFragmentActivity> main = AppDriver.home(true);
		foreground(main.get());
		push("First");
		AppDriver.waitFor(() -> shown().size() == 1, 30000);
		push("Second");
		// The second message turns the single notification into one group summary, still one
		// entry.
		AppDriver.waitFor(() -> shown().size() == 1 && summary(shown().get(0)), 30000);
		Notification stack = shown().get(0);
		// The lines are every message, oldest first, and the summary's content intent carries the
		// latest message.
		assertArrayEquals(new CharSequence[] {"First", "Second"}, stack.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
		assertEquals("Second", shadowOf(stack.contentIntent).getSavedIntent().getStringExtra("message"));

		// a tap: the system pauses the running main screen (single top), hands it the content intent, resumes it
		main.pause().newIntent(shadowOf(stack.contentIntent).getSavedIntent()).resume();
		// After the main screen received the tap, two notifications result: the one showing Third
		// is a plain one and the other is a summary.
		push("Third");
		AppDriver.waitFor(() -> shown().size() == 2, 30000);
		for (Notification notification : shown()) {
			assertEquals(summary(notification), !"Third".equals(notification.extras.getString(Notification.EXTRA_TEXT)));
		}
	}

	/** The running task shows the app, as the system's task list reports it. */
	private void foreground(Activity activity) {
		// One task whose top activity is the given screen, the only task the shadow
		// ActivityManager will report.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** A message as GCM delivers it: the RECEIVE broadcast, whose receiver starts the service that the system then runs. */
	private void push(String message) {
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", "News").putExtra("message", message));
	}

	private void push(Intent intent) {
		app.sendBroadcast(intent);
		// Delivers the broadcast, whose receiver then asks for the service.
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(app).getNextStartedService();
		// Fails unless the receiver started GcmIntentService, then creates it and delivers the
		// intent with flags 0 and start id 1, as the system would.
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
	}

	private List<Notification> shown() {
		return shadowOf(notifications).getAllNotifications();
	}

	private static boolean summary(Notification notification) {
		// Group summaries carry FLAG_GROUP_SUMMARY among the notification's flags.
		return (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
	}
}
