package com.zalvovo.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.LoginActivity;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.activities.TermsAndConditions;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.views.navigation.CustomTabButton;
import com.zalvovo.app.zalvovo_app.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as the system and a person would: starts the server stand-in, sends the launcher
 * intent, follows the activities the app starts, and reads what a screen shows.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** Starts the server stand-in on the port (0: a free one) and points the app and the routes host at it. */
	public static StubServer startServer(int port) throws Exception {
		StubServer server = StubServer.start(port, new File("stubs/server/data"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		WebUtil.HOST = "127.0.0.1:" + server.port();
		WebUtil.useSSL = false;
		WebUtil.uninit();
		return server;
	}

	/** Deletes a folder with its content, e.g. the app's root folder for a fresh install. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** A request to the server stand-in as another client of user demo: the answer, or null unless 200. */
	public static String api(String method, String path, String type, String body) {
		try {
			String ticket = path.equals("/api/login") ? ""
					: new JSONObject(api("POST", "/api/login", null, "{\"username\":\"demo\",\"password\":\"demo\"}")).getJSONObject("data").getString("ticket");
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + WebUtil.HOST + StubServer.PREFIX + path
					+ (path.contains("?") ? "&" : "?") + "alf_ticket=" + ticket).openConnection(Proxy.NO_PROXY);
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				if (type != null) {
					connection.setRequestProperty("Content-Type", type);
				}
				connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != 200) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The launcher intent, as the home screen sends it. */
	public static ActivityController<MainFragmentActivity> launch() {
		// the device: one back camera
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(MainFragmentActivity.class, launch).setup();
	}

	/**
	 * The home screen of an installed app whose user passed splash, terms and login before
	 * (demo / demo), optionally after a sync with the server stand-in.
	 */
	public static ActivityController<MainFragmentActivity> home(boolean synced) {
		RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", 0).edit()
				.putBoolean(SplashScreen.getStaticTag(), true).putBoolean(TermsAndConditions.getStaticTag(), true)
				.putBoolean(LoginActivity.getStaticTag(), true).commit();
		AccountUtil.storeCredentials("demo", "demo");
		ActivityController<MainFragmentActivity> main = launch();
		if (synced) {
			sync(main.get());
		}
		return main;
	}

	/** Runs a sync as the app's sync screen starts it, and waits for its end. */
	public static void sync(FragmentActivity activity) {
		final boolean[] done = { false };
		new SyncTask(activity, new SyncListener() {
			@Override
			public void onSyncStarted() {
			}

			@Override
			public void onSyncFinished() {
				done[0] = true;
			}

			@Override
			public void onItemReceived(SyncTask.Item item) {
			}
		}).start();
		waitFor(() -> done[0], 60000);
		// the sync's end runs on the main thread: its listeners, then its dialog closes and the screens refresh; the tasks started by then finish before the last idle
		CountDownLatch ended = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
		waitFor(() -> ended.getCount() == 0, 60000);
		ShadowLooper.idleMainLooper();
	}

	/** The next activity that the given one started, created and shown, or null. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> next(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
	}

	/** Runs the main looper until the condition holds; fails after the timeout. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps the visible view that shows the text. */
	public static void click(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view.isShown()) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("no view shows " + text);
	}

	/** Fills the login form (user name, then password) and taps its button. */
	public static void logIn(Activity login, String user, String password) {
		List<EditText> fields = views(login.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText(user);
		fields.get(1).setText(password);
		click(login, login.getString(R.string.lbl_login));
	}

	/** The shown views of the type, in tree order. */
	public static <T> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (view.getVisibility() == View.VISIBLE) {
			if (type.isInstance(view)) {
				found.add(type.cast(view));
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					found.addAll(views(((ViewGroup) view).getChildAt(i), type));
				}
			}
		}
		return found;
	}

	/** The texts of the visible views, in tree order: titles, tabs, fields, buttons, rows, pages. */
	public static List<String> screen(Activity activity) {
		return screen(activity.getWindow().getDecorView());
	}

	public static List<String> screen(View root) {
		ShadowLooper.idleMainLooper();
		List<String> lines = new ArrayList<>();
		collect(root, lines);
		return lines;
	}

	private static void collect(View view, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof CustomTabButton) {
			// the tab bar scrolls: every tab is listed
			lines.add("tab: " + ReflectionHelpers.getField(view, "label") + (((CustomTabButton) view).isChecked() ? " (selected)" : ""));
		} else if (view instanceof EditText) {
			lines.add("field: " + ((EditText) view).getHint() + " = " + ((EditText) view).getText());
		} else if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			lines.add("web page: " + (url != null ? url : "(html)"));
		} else if (!view.getGlobalVisibleRect(new Rect())) {
			// off screen, e.g. another page of the pager
			return;
		} else if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			lines.add(view.getClass().getSimpleName().replace("AppCompat", "") + ": " + ((TextView) view).getText());
		}
		if (view instanceof AbsListView) {
			lines.add("list: " + ((AbsListView) view).getCount() + " rows");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), lines);
			}
		}
	}
}
