/*
 * Drives the app's custom URL schemes the way a web page would. Each test opens a page on the
 * logged-in main screen and hands a URL to the page's WebViewClient through follow. It then checks
 * what the app does in return: the javascript: call it loads back into the page, the dialog it
 * shows, the screen it navigates to, or the data the test server now holds. The WebPageTest
 * helpers tap, follow and wait. service and ticket read the server with the app's own credential,
 * so a test can compare what the page was told with what the server stored.
 */
package com.zalvovo.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.webkit.WebView;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.activities.TermsAndConditions;
import com.zalvovo.app.db.MetadataOpenHelper2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static com.zalvovo.app.WebPageTest.badge;
import static com.zalvovo.app.WebPageTest.follow;
import static com.zalvovo.app.WebPageTest.loaded;
import static com.zalvovo.app.WebPageTest.menu;
import static com.zalvovo.app.WebPageTest.page;
import static com.zalvovo.app.WebPageTest.serverGet;
import static com.zalvovo.app.WebPageTest.settle;
import static com.zalvovo.app.WebPageTest.tab;
import static com.zalvovo.app.WebPageTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's URL schemes that pages use (F7-F12): zalvovo://, samget://, metadata://, sam://,
 * sync://, home://, host://, appname://, ticket:// and goBack/goHome. The page's part, a link
 * followed or a script's URL, is handed to the app's WebViewClient as the WebView does.
 */
public class ProtocolHandlerTest extends AppTest {

	/**
	 * Node id of the Summer fair document on the server's sync API. These tests and SyncDataTest
	 * read it, mark it and delete it through /sync/1/metadata and /sync/1/media.
	 */
	static final String SUMMER_FAIR = "326a5d67-0ccf-4fb3-8df7-3ba316bd60a9";

	/**
	 * Reads the ticket the app stored at login, so each comparison uses this run's credential
	 * rather than a fixed value.
	 */
	private static String ticket() {
		return AccountUtil.getCredential(AccountUtil.Credential.ALF_TICKET);
	}

	/** A service of the server stand-in, asked with the app's ticket. */
	private String service(String path) throws Exception {
		// Joins the ticket with & when the path already has a query and with ? otherwise. For
		// example, "/sync/1/metadata?id=X" becomes "...?id=X&alf_ticket=T" and "/sync/1/delta"
		// becomes "...delta?alf_ticket=T".
		return serverGet("http://127.0.0.1:" + server.port() + "/repository/service" + path + (path.contains("?") ? "&" : "?") + "alf_ticket=" + ticket());
	}

	/**
	 * Takes everything after the first '(' and drops the last character, so
	 * "javascript:setValues({...})" gives "{...}". The first '(' belongs to the call itself, so
	 * parentheses inside the argument survive.
	 */
	private static String argument(String script) {
		return script.substring(script.indexOf('(') + 1, script.length() - 1);
	}

	/**
	 * Tells the home screen apart from an opened document: News must be selected, its Summer fair
	 * row shown, and no web page anywhere in the dumped view tree.
	 */
	private static boolean home(MainFragmentActivity main) {
		List<String> screen = AppDriver.screen(main);
		return screen.contains("tab: News (selected)") && screen.contains("ItalicTextView: Summer fair") && !screen.toString().contains("web page");
	}

	@Test
	public void pageScriptsShowProgressAndGetTheAppsData() throws Exception {
		MainFragmentActivity main = AppDriver.home(true).get();
		tapRow(main, "Summer fair");
		WebView page = page(main);
		// follow's result is the client's answer, so true means the app took the zalvovo: URL as
		// its own rather than letting the WebView load it.
		assertTrue(follow(page, "zalvovo:?progressIndicator=true"));
		// The same dialog instance is checked after the false link, which shows it was dismissed
		// rather than replaced.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		follow(page, "zalvovo:?progressIndicator=false");
		assertFalse(progress.isShowing());

		// script= names the page function the app calls back. loaded gives the javascript: URL
		// loaded with that prefix, and argument cuts out its JSON.
		follow(page, "zalvovo:?script=initScript");
		JSONObject init = new JSONObject(argument(loaded(page, "javascript:initScript(")));
		assertEquals(ticket(), init.getString("alf_ticket"));
		assertEquals("http://127.0.0.1:" + server.port(), init.getString("environment"));
		assertEquals("Summer fair", init.getJSONObject("metadata").getString("sbd:title"));
		follow(page, "zalvovo:?script=setValues");
		JSONObject values = new JSONObject(argument(loaded(page, "javascript:setValues(")));
		assertEquals("/news/summer-fair.xml", values.getString("path"));
		assertTrue(values.getString("sbd:unread").contains("prog-1"));
		// samget: answers with the list of documents, here exactly two: Welcome and Summer fair.
		follow(page, "samget:?script=setOptionCodes");
		String codes = loaded(page, "javascript:setOptionCodes(");
		assertEquals(2, new JSONObject(argument(codes)).getJSONArray("sams").length());
		assertTrue(codes.contains("\"sbd:title\":\"Welcome\"") && codes.contains("\"sbd:title\":\"Summer fair\""));
	}

	@Test
	public void pageOnTheLoginScreenFillsInTheUsername() throws Exception {
		// Marks the splash and the terms as already seen, so the launch goes straight to the login
		// screen.
		App.getInstance().getSharedPreferences("sharedPreferences", 0).edit().putBoolean(SplashScreen.getStaticTag(), true)
				.putBoolean(TermsAndConditions.getStaticTag(), true).commit();
		Activity login = AppDriver.next(AppDriver.launch().get()).get();
		NavigationTest.select(NavigationTest.menu(login), "Visit us");
		// Allows up to 10 s for the Visit us page to reach the view tree before a link is followed
		// from it.
		AppDriver.waitFor(() -> AppDriver.screen(login).toString().contains("web page: http"), 10000);
		// e.g. a registration page, done: it hands the new user to the form and returns to it
		assertTrue(follow(page(login), "zalvovo:?setLoginUser=demo&goHome=true"));
		// The screen dump is also the failure message; " = demo" is how the dump shows a filled
		// username field.
		assertTrue(AppDriver.screen(login).toString(), AppDriver.screen(login).toString().contains(" = demo"));
	}

	@Test
	public void markReadAndDeleteNotificationTellTheServerAndUpdateTheBadge() throws Exception {
		MainFragmentActivity main = AppDriver.home(true).get();
		// Two unread entries at the start; marking one read below must bring the count to one.
		assertEquals(2, badge(main, "News"));
		tapRow(main, "Summer fair");
		WebView page = page(main);
		follow(page, "zalvovo:?script=updateUnread&targetId=prog-1");
		assertEquals("javascript:updateUnread(\"prog-1\")", loaded(page, "javascript:updateUnread"));
		follow(page, "zalvovo:?script=deleteNotification&targetId=note-1");
		assertEquals("javascript:deleteNotification(\"note-1\")", loaded(page, "javascript:deleteNotification"));

		// The server's own copy: only prog-2 remains unread and the notifications object is empty.
		JSONObject sam = new JSONObject(service("/sync/1/metadata?id=" + SUMMER_FAIR));
		assertEquals("{\"id_programme\":{\"prog-2\":{}}}", sam.getJSONObject("sbd:unread").toString());
		assertEquals(0, sam.getJSONObject("sbd:notifications").length());
		// The badge is recounted only once the list shows again; settle allows 300 ms for the
		// redraw.
		main.onBackPressed();
		settle(300);
		assertEquals(1, badge(main, "News"));

		// a mark-read the server refuses (the document is gone there) is not reported to the page as done
		AppDriver.api("DELETE", "/sync/1/media?id=" + SUMMER_FAIR, null, null);
		// The row is still listed locally, so the page opens although the server's copy was
		// deleted.
		tapRow(main, "Summer fair");
		WebView gone = page(main);
		follow(gone, "zalvovo:?script=updateUnread&targetId=prog-2");
		// 2 s is long enough for a late callback to have arrived, so the last URL proves none was
		// loaded.
		settle(2000);
		assertFalse(shadowOf(gone).getLastLoadedUrl().startsWith("javascript:updateUnread"));
	}

	@Test
	public void metadataLinksUpdateTheDocumentsValues() throws Exception {
		MainFragmentActivity main = AppDriver.home(true).get();
		tapRow(main, "Summer fair");
		WebView page = page(main);
		// Values are form-decoded: %3A gives ':', + gives a space and %2B gives '+', so the stored
		// value is "none + more".
		assertTrue(follow(page, "metadata:///news/summer-fair.xml?sbd%3Anotifications=none+%2B+more"));
		follow(page, "zalvovo:?script=setValues");
		assertEquals("none + more", new JSONObject(argument(loaded(page, "javascript:setValues("))).getString("sbd:notifications"));
		// json= carries a whole document; decoded it is
		// {"path":"/news/summer-fair.xml","sbd:unread":{}}. Emptying unread takes the badge from 2
		// to 0, so both counted entries belonged to this document.
		assertTrue(follow(page, "metadata://?json=%7B%22path%22:%22/news/summer-fair.xml%22,%22sbd:unread%22:%7B%7D%7D"));
		main.onBackPressed();
		settle(300);
		assertEquals(0, badge(main, "News"));
	}

	@Test
	public void samLinkCreatesADocumentThatListsAtOnceAndUploadsOnSync() throws Exception {
		MainFragmentActivity main = AppDriver.home(true).get();
		tab(main, "Docs");
		menu(main, "New contact");
		// the form's GET submit, its fields with a plus and a percent sign
		assertTrue(follow(page(main), "sam:///docs/contacts.xml?sbd%3Atitle=Berg+%2B+Sons&discount=100%25"));
		main.onBackPressed();
		AppDriver.waitFor(() -> AppDriver.screen(main).contains("ItalicTextView: Berg + Sons"), 10000);
		// The new document is saved locally as docs/1_contacts.xml and listed before any sync
		// reaches the server.
		assertTrue(new File(SystemInfo.getRootUrl(), "docs/1_contacts.xml").isFile());

		// The server's delta lacks the file until the app syncs; afterwards it lists it under the
		// same local path.
		assertFalse(service("/sync/1/delta").contains("1_contacts.xml"));
		AppDriver.sync(main);
		assertTrue(service("/sync/1/delta").contains("\"path\":\"/docs/1_contacts.xml\""));
		// listed once, from one row, under the id the server gave it
		AppDriver.waitFor(() -> AppDriver.screen(main).contains("ItalicTextView: Berg + Sons"), 10000);
		assertEquals(1, AppDriver.screen(main).stream().filter("ItalicTextView: Berg + Sons"::equals).count());
		// Queries tableItem directly, so a duplicate row would be caught even if the list hid it;
		// try-with-resources closes the cursor.
		try (Cursor rows = new MetadataOpenHelper2(main).getReadableDatabase().rawQuery("SELECT id FROM tableItem WHERE path=?", new String[] {"/docs/1_contacts.xml"})) {
			assertEquals(1, rows.getCount());
		}
	}

	@Test
	public void syncHomeAndBackLinksNavigate() {
		MainFragmentActivity main = AppDriver.home(false).get();
		tab(main, "Home");
		assertTrue(follow(page(main), "sync://"));
		tab(main, "News");
		AppDriver.waitFor(() -> home(main), 60000);

		tapRow(main, "Summer fair");
		// An open document must not count as home, so the later true results show each link really
		// navigated back.
		assertFalse(home(main));
		assertTrue(follow(page(main), "home://"));
		assertTrue(home(main));
		// the page left is removed after a moment
		settle(1500);
		tapRow(main, "Summer fair");
		assertTrue(follow(page(main), "appname://?goBack=true"));
		assertTrue(home(main));
		tab(main, "Docs");
		menu(main, "New contact");
		assertTrue(follow(page(main), "host://?goHome=true"));
		assertTrue(home(main));
	}

	@Test
	public void hostAppNameAndTicketAreHandedToThePage() {
		MainFragmentActivity main = AppDriver.home(false).get();
		tab(main, "Home");
		WebView page = page(main);
		assertTrue(follow(page, "host://"));
		// setHost gets host and port without a scheme, quoted with single quotes.
		assertEquals("javascript:setHost('127.0.0.1:" + server.port() + "')", shadowOf(page).getLastLoadedUrl());
		assertTrue(follow(page, "appname://"));
		assertEquals("javascript:setAppName('zalvovo')", shadowOf(page).getLastLoadedUrl());
		assertTrue(follow(page, "ticket://"));
		String script = loaded(page, "javascript:setAlfTicket(");
		assertEquals("javascript:setAlfTicket('" + ticket() + "')", script);
		// Together with the equality above, the prefix shows the page received a ticket issued by
		// the test server's login.
		assertTrue(ticket().startsWith("TICKET_"));
	}
}
