/*
 * Runs the app's launch flow in Robolectric and prints each screen. The app's root directory is
 * cleared, then a stub server is started on the port of the configured host. The main activity is
 * launched, and each activity it starts next is shown, acted on as a person would, and waited on
 * until it finishes. That activity is then torn down and the main one restarted, until no further
 * activity follows. The server is stopped in the finally block even when a step fails.
 */
package com.zalvovo.app.start;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalvovo.app.AppDriver;
import com.zalvovo.app.SystemInfo;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.activities.TermsAndConditions;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import server.StubServer;

/**
 * The start: runs the app in its host (Robolectric) the way Android would and prints each screen.
 * The server stand-in starts first, on the port of the configured host. Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Clearing the root directory makes every run begin like a first install, with no stored
		// configuration or documents.
		AppDriver.delete(new File(SystemInfo.getRootUrl()));
		String host = WebUtil.getValue(WebUtil.Item.HOST);
		StubServer server = AppDriver.startServer(Integer.parseInt(host.substring(host.indexOf(':') + 1)));
		System.out.println("Application " + RuntimeEnvironment.getApplication().getPackageName() + ", server stand-in on http://" + host + StubServer.PREFIX);
		try {
			ActivityController<MainFragmentActivity> main = AppDriver.launch();
			print("Launcher intent: " + main.get().getClass().getSimpleName(), main.get());
			ActivityController<Activity> screen;
			// AppDriver.next returns null once the main activity starts no further screen, which
			// ends the flow.
			while ((screen = AppDriver.next(main.get())) != null) {
				main.pause().stop();
				Activity activity = screen.get();
				print(activity.getClass().getSimpleName(), activity);
				use(activity);
				// Fails to finish within 60 seconds only if the screen never closes itself after
				// its action.
				AppDriver.waitFor(activity::isFinishing, 60000);
				screen.pause().stop().destroy();
				// Restarting and resuming the main activity lets it start the next screen, as
				// returning to it would on a device.
				main.restart().resume();
			}
			print("Home", main.get());
		} finally {
			server.stop();
		}
	}

	/** What a person does on each screen of the start flow. */
	private static void use(Activity activity) {
		// Screens not matched here get no input and are only waited on.
		if (activity instanceof SplashScreen) {
			System.out.println("> touch");
			long now = SystemClock.uptimeMillis();
			activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		} else if (activity instanceof TermsAndConditions) {
			System.out.println("> tap Accept");
			AppDriver.click(activity, activity.getString(R.string.lbl_accept));
		} else if (activity instanceof LoginActivity) {
			System.out.println("> log in as demo / demo");
			AppDriver.logIn(activity, "demo", "demo");
		}
	}

	private static void print(String title, Activity activity) {
		System.out.println("== " + title);
		for (String line : AppDriver.screen(activity)) {
			System.out.println("   " + line);
		}
	}
}
