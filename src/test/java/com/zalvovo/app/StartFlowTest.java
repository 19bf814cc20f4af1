/*
 * Walks the first-run gates with one main-screen controller. The main screen starts a gate, the
 * test stops it, acts on the gate, waits for the gate to finish and restarts the main screen,
 * which then starts the next gate or, once all are passed, nothing. The seen flags for splash and
 * terms persist in shared preferences, so the later tests check what a restart starts again.
 */
package com.zalvovo.app;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.activities.TermsAndConditions;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start flow: splash, terms and conditions, login, then the home screen with its tabs. */
public class StartFlowTest extends AppTest {

	private ActivityController<MainFragmentActivity> main;

	/**
	 * Takes the screen the main screen started and stops the main screen as the system does when
	 * it is covered. Fails if the screen is not the expected gate.
	 */
	private Activity next(Class<?> expected) throws Exception {
		ActivityController<Activity> screen = AppDriver.next(main.get());
		main.pause().stop();
		assertEquals(expected, screen.get().getClass());
		return screen.get();
	}

	/**
	 * Waits up to 10 s for the gate to finish, then restarts the main screen, which decides what
	 * comes next.
	 */
	private void back(Activity finished) {
		AppDriver.waitFor(finished::isFinishing, 10000);
		main.restart().resume();
	}

	@Test
	public void splashTermsAndLoginLeadToHomeWithEveryTab() throws Exception {
		main = AppDriver.launch();
		Activity splash = next(SplashScreen.class);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1,1) with the current uptime as both down and event time.
		splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		back(splash);

		Activity terms = next(TermsAndConditions.class);
		assertTrue(AppDriver.screen(terms).contains("Button: " + terms.getString(R.string.lbl_accept)));
		AppDriver.click(terms, terms.getString(R.string.lbl_accept));
		back(terms);

		Activity login = next(LoginActivity.class);
		List<String> form = AppDriver.screen(login);
		assertTrue(form.toString(), form.containsAll(Arrays.asList("field: " + login.getString(R.string.lbl_username) + " = ",
				"field: " + login.getString(R.string.lbl_password) + " = ")));
		AppDriver.logIn(login, "demo", "demo");
		back(login);

		// With every gate passed, the restarted main screen starts nothing, so next gives null.
		assertNull(AppDriver.next(main.get()));
		List<String> home = AppDriver.screen(main.get());
		assertTrue(home.toString(), home.containsAll(Arrays.asList("tab: News (selected)", "tab: Docs", "tab: Home", "tab: Places page",
				"tab: Office", "tab: Places", "tab: Nearby", "tab: Camera", "tab: Scan", "tab: Sign", "tab: Sync")));
	}

	@Test
	public void splashEndsAfterItsDurationAndShowsOnce() throws Exception {
		main = AppDriver.launch();
		Activity splash = next(SplashScreen.class);
		long start = System.currentTimeMillis();
		back(splash);
		// Left alone, the splash stays at least 1500 ms.
		assertTrue(System.currentTimeMillis() - start >= 1500);
		main.pause().stop().restart().resume();
		// After another restart the splash is not started again; the terms come next.
		assertEquals(TermsAndConditions.class.getName(), shadowNext());
	}

	@Test
	public void backDoesNotPassTheTerms() throws Exception {
		App.getInstance().getSharedPreferences("sharedPreferences", 0).edit().putBoolean(SplashScreen.getStaticTag(), true).commit();
		main = AppDriver.launch();
		Activity terms = next(TermsAndConditions.class);
		// Back finishes the terms without accepting them, so the restart must start the terms
		// again.
		terms.onBackPressed();
		back(terms);
		assertEquals(TermsAndConditions.class.getName(), shadowNext());
	}

	private String shadowNext() {
		// Reads and removes the next entry in the shadow's queue of started activities.
		return org.robolectric.Shadows.shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName();
	}
}
