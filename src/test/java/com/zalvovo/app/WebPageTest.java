/*
 * Robolectric tests for web pages. They open pages through tabs, list rows and the options menu,
 * then act out the page's side by calling the WebViewClient and WebChromeClient that the app set.
 * They check the loaded URLs or data, the intents started, and the dialogs and toasts shown. Most
 * helpers follow one pattern: find views in the activity's decor view, act on them, then let the
 * main looper run with settle so that posted work and background threads can finish. The page
 * helper picks the WebView whose parent is visible, so after a tab switch or a row tap it returns
 * the page now shown. Server URLs are built from the server field's port.
 */
package com.zalvovo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.views.navigation.CustomTabButton;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web pages (F1-F6): remote and synced pages, links, mail/phone/SMS, the page dialog bridge.
 * Robolectric's WebView records what is loaded and renders nothing: the page's part (a link
 * clicked, a script's URL, a JavaScript dialog) is played by calling the clients the app set on it.
 */
public class WebPageTest extends AppTest {

	/** Lets the main looper and its clock run; background threads run for real. */
	static void settle(long ms) {
		// Runs for the given wall-clock time. Each pass advances the main looper's clock by 50 ms
		// and runs what is due, then sleeps 20 ms so background threads get real time. settle(300)
		// makes at most about 15 passes, so the looper clock can move up to about 750 ms while 300
		// ms pass.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt fails the test rather than cutting the wait short unnoticed.
				throw new AssertionError(e);
			}
		}
	}

	/** Taps the tab; the device draws frames while the pager scrolls to its page. */
	static void tab(Activity activity, String label) {
		// Clicks only the first tab whose reflected label matches. A missing tab fails with an
		// AssertionError.
		for (CustomTabButton button : AppDriver.views(activity.getWindow().getDecorView(), CustomTabButton.class)) {
			if (label.equals(ReflectionHelpers.getField(button, "label"))) {
				button.performClick();
				// The pager animates its scroll. Sixty passes of 16 ms of looper time, about 960
				// ms, each followed by computeScroll on every pager, move the scroller on so the
				// target page is in place before the test looks for it.
				for (int i = 0; i < 60; i++) {
					ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
					for (ViewPager pager : AppDriver.views(activity.getWindow().getDecorView(), ViewPager.class)) {
						pager.computeScroll();
					}
				}
				return;
			}
		}
		throw new AssertionError("no tab " + label);
	}

	static int badge(Activity activity, String label) {
		// Returns the badge count of the first tab with this label, read through getBadeCount. An
		// unknown label fails with an AssertionError.
		for (CustomTabButton button : AppDriver.views(activity.getWindow().getDecorView(), CustomTabButton.class)) {
			if (label.equals(ReflectionHelpers.getField(button, "label"))) {
				return button.getBadeCount();
			}
		}
		throw new AssertionError("no tab " + label);
	}

	/** Taps the row of a shown list that shows the text. */
	static void tapRow(Activity activity, String text) {
		for (AbsListView list : AppDriver.views(activity.getWindow().getDecorView(), AbsListView.class)) {
			ArrayList<View> found = new ArrayList<>();
			list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			// A list counts only if it is on screen and shows the text. A pager keeps neighbouring
			// pages' lists attached, and their rows could otherwise match.
			if (list.getGlobalVisibleRect(new Rect()) && !found.isEmpty()) {
				View row = found.get(0);
				// Climbs from the matched text view to the list's direct child, whose position the
				// list can resolve.
				while (row.getParent() != list) {
					row = (View) row.getParent();
				}
				int position = list.getPositionForView(row);
				// Clicks with the row's position and adapter id, as a tap would, then settles 500
				// ms for the reaction.
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				settle(500);
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Selects the item of the options menu (action bar and overflow). */
	static void menu(Activity activity, String title) {
		// A fresh menu is filled and prepared through the activity's own panel callbacks, as the
		// framework does before showing it, so changes made while preparing are included. The
		// first item with the title is then selected.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				settle(500);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** The web view of the shown page. */
	static WebView page(Activity activity) {
		for (WebView view : AppDriver.views(activity.getWindow().getDecorView(), WebView.class)) {
			// A pager keeps several pages' WebViews attached, and only the shown page's parent has
			// a visible rect. The first such WebView is returned.
			if (((View) view.getParent()).getGlobalVisibleRect(new Rect())) {
				return view;
			}
		}
		throw new AssertionError("no page shown");
	}

	static String html(WebView page) {
		// Synced pages are loaded as data with a base URL. This returns the data of the last such
		// load, so callers first wait until one exists.
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	/** A link clicked or a script's URL: the WebView asks its client before it loads the URL. */
	static boolean follow(WebView page, String url) {
		// True means the app handled the URL itself instead of letting the WebView load it.
		// Settling 300 ms lets any started activity or dialog appear.
		boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		settle(300);
		return handled;
	}

	/** The URL the page was last given, once it starts with the prefix (scripts answer in the background). */
	static String loaded(WebView page, String prefix) {
		// String.valueOf turns a missing URL into "null", so the wait keeps polling instead of
		// throwing. It waits up to 20000 ms.
		AppDriver.waitFor(() -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith(prefix), 20000);
		return shadowOf(page).getLastLoadedUrl();
	}

	static String serverGet(String url) throws Exception {
		// Reads the whole answer from the stub server as UTF-8, and try-with-resources closes the
		// stream.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void remotePageOpensUnderTheServerPrefixWithItsHistory() throws Exception {
		MainFragmentActivity main = AppDriver.home(false).get();
		tab(main, "Places page");
		WebView page = page(main);
		String url = shadowOf(page).getLastLoadedUrl();
		// A remote page's URL is the stub server's /repository/service path plus the page path.
		// Fetching it separately shows that the server serves the expected content.
		assertEquals("http://127.0.0.1:" + server.port() + "/repository/service/places/town-hall.html", url);
		assertTrue(serverGet(url).contains("<h1>Town Hall</h1>"));
		assertTrue(page.getSettings().getJavaScriptEnabled());

		// the device's history after a link on the page was followed: Back goes back in the page
		shadowOf(page).pushEntryToHistory(url);
		// Two history entries let the WebView go back once. Back in the activity must go back
		// inside the page instead of leaving it, counted as one goBack call.
		shadowOf(page).pushEntryToHistory("http://127.0.0.1:" + server.port() + "/repository/service/places/main-station.html");
		main.onBackPressed();
		assertEquals(1, shadowOf(page).getGoBackInvocations());
	}

	@Test
	public void syncedPageMissingOnTheDeviceIsDownloadedUnderTheRootFolder() {
		MainFragmentActivity main = AppDriver.home(true).get();
		File root = new File(SystemInfo.getRootUrl());
		File html = new File(root, "html/d5ed0bf7-6825-4a20-a02c-c035ff8a9cc5.html");
		File style = new File(root, "style/4f05e042-e94b-431f-8a0e-ec32032a210e.css");
		// The page's HTML and stylesheet are deleted so both are missing on the device, and
		// opening the document has to fetch them.
		assertTrue(html.delete() && style.delete());

		tapRow(main, "Summer fair");
		// the page comes once the document is opened, which may outlast the tap's settle
		AppDriver.waitFor(() -> AppDriver.views(main.getWindow().getDecorView(), WebView.class).stream()
				.anyMatch(view -> ((View) view.getParent()).getGlobalVisibleRect(new Rect())), 20000);
		WebView page = page(main);
		// The page is given as data, not as a URL, so the test waits for that load before reading
		// it.
		AppDriver.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 20000);
		assertTrue(html(page).contains("<h1>Summer fair</h1>"));
		// By the time the page is shown, its HTML file is stored again under the root folder.
		assertTrue(html.isFile());
		// the files the page refers to come after it
		AppDriver.waitFor(style::isFile, 20000);
	}

	@Test
	public void externalLinksOpenTheBrowserAndHttpLinksANewPageWhenOnline() throws Exception {
		MainFragmentActivity main = AppDriver.home(false).get();
		tab(main, "Home");
		WebView home = page(main);
		// The external: prefix is handled by the app. It starts a VIEW intent for the rest of the
		// URL, without the prefix.
		assertTrue(follow(home, "external:http://www.example.com/fair"));
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/fair", browser.getDataString());

		// the history entry of a page loaded from data
		shadowOf(home).pushEntryToHistory("about:blank");
		String link = "http://127.0.0.1:" + server.port() + "/repository/service/places/city-pharmacy.html";
		// A link to the stub server is handled by the app, and the shown page has then loaded it.
		// After Back, the shown page is the home page again.
		assertTrue(follow(home, link));
		assertEquals(link, shadowOf(page(main)).getLastLoadedUrl());
		main.onBackPressed();
		settle(300);
		assertEquals(home, page(main));

		// With no active network the same link is not handled. The home page stays, and an alert
		// with the no-connection message appears.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(follow(home, link));
		assertEquals(home, page(main));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.msg_noInternetConnection), shadowOf((AlertDialog) dialog).getMessage());
	}

	@Test
	public void mailPhoneAndSmsLinksStartTheirApps() {
		MainFragmentActivity main = AppDriver.home(true).get();
		tab(main, "Home");
		// A mailto link starts an activity with the same URI as its data. A tel link starts
		// ACTION_DIAL with that URI.
		assertTrue(follow(page(main), "mailto:office@example.com"));
		assertEquals("mailto:office@example.com", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(follow(page(main), "tel:+10000000002"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+10000000002", dial.getDataString());

		tab(main, "Docs");
		tapRow(main, "Contacts");
		tapRow(main, "Mail us");
		// The Contacts document's mail row starts a chooser. It wraps a mail intent that carries
		// the recipients, subject and text as extras.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "office@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_TEXT));
		tapRow(main, "Call us");
		dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+10000000001", dial.getDataString());
		// The text row uses ACTION_SENDTO with an sms: URI and puts the message in the sms_body
		// extra.
		tapRow(main, "Text us");
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("sms:+10000000001", sms.getDataString());
		assertEquals("Hello", sms.getStringExtra("sms_body"));
	}

	@Test
	public void phoneAndSmsRowsOfADocumentDialAndText() {
		MainFragmentActivity main = AppDriver.home(true).get();
		// Welcome is opened before the Contact tab is selected.
		tapRow(main, "Welcome");
		tab(main, "Contact");
		tapRow(main, "Hotline");
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+10000000000", dial.getDataString());
		tapRow(main, "Text us");
		Intent sms = shadowOf(main).getNextStartedActivity();
		// Here the text row starts ACTION_VIEW, not the Docs row's ACTION_SENDTO. The message
		// again travels in sms_body.
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("sms:+10000000000", sms.getDataString());
		assertEquals("Hello", sms.getStringExtra("sms_body"));
	}

	@Test
	public void pageDialogsAuthenticationAndCertificateQuestion() {
		MainFragmentActivity main = AppDriver.home(false).get();
		tab(main, "Home");
		WebView page = page(main);
		WebChromeClient chrome = shadowOf(page).getWebChromeClient();
		List<Boolean> answers = new ArrayList<>();

		// The alert shows a dialog with the warning title and the page's message. Its positive
		// button confirms the result, which is recorded as true.
		chrome.onJsAlert(page, null, "Saved", new JsResult(result -> answers.add(result.getResult())));
		settle(300);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.msg_warningDialog_title), shadowOf(alert).getTitle());
		assertEquals("Saved", shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(300);
		assertEquals(List.of(true), answers);
		JsResult confirm = new JsResult(result -> answers.add(result.getResult()));
		// For confirm, the negative button cancels the result instead of confirming it.
		chrome.onJsConfirm(page, null, "Delete?", confirm);
		settle(300);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(300);
		assertTrue(shadowOf(confirm).wasCancelled());

		JsPromptResult prompt = new JsPromptResult(result -> { });
		// True shows the app handles the prompt itself. The default value is a JSON object of
		// options: an empty object shows a progress dialog with the message, dismiss true closes
		// it, and type toast shows the message as a toast.
		assertTrue(chrome.onJsPrompt(page, null, "Sending", "{}", prompt));
		settle(300);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		chrome.onJsPrompt(page, null, "Sending", "{\"dismiss\":true}", prompt);
		settle(300);
		assertFalse(progress.isShowing());
		chrome.onJsPrompt(page, null, "Sent", "{\"type\":\"toast\"}", prompt);
		settle(300);
		assertEquals("Sent", ShadowToast.getTextOfLatestToast());

		// a page asks for the device's location: the user decides
		List<Boolean> location = new ArrayList<>();
		// A location request gets no answer on its own. A dialog asks the user, and its negative
		// button denies, which reaches the callback as false.
		chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example", (origin, allow, retain) -> location.add(allow));
		settle(300);
		assertTrue(location.isEmpty());
		AlertDialog share = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.msg_shareLocation), shadowOf(share).getTitle());
		share.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle(300);
		assertEquals(List.of(false), location);

		WebViewClient client = shadowOf(page).getWebViewClient();
		String[] done = new String[1];
		HttpAuthHandler auth = new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				done[0] = username + "/" + password;
			}

			@Override
			public void cancel() {
				done[0] = "cancelled";
			}
		};
		// For the server's own host the handler proceeds with a user name and password, recorded
		// here joined by a slash.
		client.onReceivedHttpAuthRequest(page, auth, "127.0.0.1", "zalvovo");
		assertEquals("demo/demo", done[0]);
		// the user's credentials go to the app's server only
		client.onReceivedHttpAuthRequest(page, auth, "elsewhere.example", "zalvovo");
		assertEquals("cancelled", done[0]);
		// An SSL error brings up a dialog with the certificate question, and its positive button
		// calls proceed.
		client.onReceivedSslError(page, new SslErrorHandler() {
			@Override
			public void proceed() {
				done[0] = "accepted";
			}
		}, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("127.0.0.1", "nobody", "", ""), "https://127.0.0.1/"));
		settle(300);
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.getString(R.string.msg_agreeSslCertificate), shadowOf(question).getMessage());
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(300);
		assertEquals("accepted", done[0]);
		// None of these page events started an activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
