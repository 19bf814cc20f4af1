/*
 * Checks what a sync does to the running app and its local data. An app.xml, or a strings file for
 * the device's language, replaces the root fragment. A sync can start from the Sync tab, a
 * document's row, a page link or the menu, and the local database keeps pending inserts and
 * deletes until the server has them. upload puts files on the server. awaitSync finds the sync's
 * progress dialog by its index in Robolectric's list of shown dialogs, so each caller counts the
 * dialogs before starting the sync. network flips the shadow connectivity state and broadcasts the
 * change as the system does.
 */
package com.zalvovo.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.db.MetadataOpenHelper2;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.LanguageProperties;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.views.navigation.CustomTabButton;
import com.zalvovo.app.zalvovo_app.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H4-H9: re-rooting after a sync, sync entries, the local document store, refreshes, server strings, offline work. */
public class SyncDataTest extends AppTest {

	/**
	 * Content type given to uploaded documents such as summer-fair.xml and extra.xml.
	 */
	private static final String SAM = "application/vnd.zalvovo.sam";

	private ActivityController<MainFragmentActivity> main;

	@Before
	public void freshContent() {
		// the parsed-content cache is static: a new app process starts without it
		ContentProvider.clearContent();
	}

	@Test
	public void appXmlFromTheServerRebuildsTheUi() throws Exception {
		main = AppDriver.home(true);
		// Kept so the test can show that a new root fragment replaces it.
		MasterFragment root = main.get().getRootFragment();
		// A minimal app definition: tab navigation and two html pages titled One and Two.
		upload("/appxml/app.xml", "text/xml", "<app appName=\"zalvovo\"><app-properties><navigation type=\"tabs\"/></app-properties>"
				+ "<html title=\"One\"><![CDATA[<p>1</p>]]></html><html title=\"Two\"><![CDATA[<p>2</p>]]></html></app>");
		AppDriver.sync(main.get());
		AppDriver.waitFor(() -> AppDriver.screen(main.get()).containsAll(Arrays.asList("tab: One (selected)", "tab: Two")), 10000);
		// Runs main-looper work due within the next second, so the fragment swap completes before
		// the identity check.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotSame(root, main.get().getRootFragment());
		assertFalse(AppDriver.screen(main.get()).contains("tab: News"));
	}

	@Test
	public void syncScreenButtonAndSyncRowOfADocumentStartASync() throws Exception {
		main = AppDriver.home(true);
		long anchor = AccountUtil.getAnchor();
		tab("Sync");
		// Counted before the click, so awaitSync checks the dialog this sync opens and not an
		// earlier one.
		int shown = ShadowDialog.getShownDialogs().size();
		for (Button button : AppDriver.views(decor(), Button.class)) {
			if (button.getText().toString().equals(main.get().getString(R.string.lbl_sync))) {
				button.performClick();
			}
		}
		awaitSync(shown);
		assertTrue(AccountUtil.getAnchor() > anchor);

		anchor = AccountUtil.getAnchor();
		tab("Docs");
		// Opens User guide, whose screen lists a Synchronise now row.
		row(decor(), "User guide");
		shown = ShadowDialog.getShownDialogs().size();
		row(decor(), "Synchronise now");
		awaitSync(shown);
		assertTrue(AccountUtil.getAnchor() > anchor);
	}

	@Test
	public void localStoreHoldsSyncedRowsTheirContentAndSoftDeletes() throws Exception {
		main = AppDriver.home(true);
		Context context = main.get();
		// inserts: the synced documents are rows of their folder, none left pending as new
		assertEquals(2, StaticMetadataDB.select(context, new String[] {"folder"}, new String[] {"/news"}, false).size());
		assertTrue(rows("N").isEmpty());
		Metadata fair = StaticMetadataDB.selectByFilePath(context, "/news/summer-fair.xml");
		// The parsed content arrives later, so the test waits for it before the sync must refresh
		// it.
		AppDriver.waitFor(() -> ContentProvider.getParsedContent(fair) != null, 10000);

		// updates: a title changed on the server reaches the row and the cached document the list shows
		AppDriver.api("POST", "/sync/1/metadata?id=326a5d67-0ccf-4fb3-8df7-3ba316bd60a9", "application/json", "{\"sbd:title\":\"Summer fair, new date\"}");
		// and so does new content of the document, which no screen shows
		upload("/news/summer-fair.xml", SAM, "<sam layout=\"tabs\"><html title=\"Programme 2\"><![CDATA[<p>2</p>]]></html></sam>");
		AppDriver.sync(main.get());
		// The cached parse now starts with the new page, so the sync refreshed the cache as well
		// as the file.
		assertEquals("Programme 2", ContentProvider.getParsedContent(fair).getChildren().get(0).getTitle());
		assertEquals("Summer fair, new date", StaticMetadataDB.selectByFilePath(context, "/news/summer-fair.xml").getMetadataValue(Metadata.Item.TITLE));
		List<Metadata> cached = ContentProvider.getMetadataList(context, "/news");
		// indexOf finds the cached entry equal to fair, and its title is read from that cached
		// copy.
		assertEquals("Summer fair, new date", cached.get(cached.indexOf(fair)).getMetadataValue(Metadata.Item.TITLE));

		// soft delete: long press, Delete, OK; the row is hidden and marked D until the sync removes it
		ListView news = AppDriver.views(decor(), ListView.class).get(0);
		// Child 1 is the second visible row; Welcome is expected there.
		View welcome = news.getChildAt(1);
		assertTrue(AppDriver.screen(welcome).contains("ItalicTextView: Welcome"));
		// Opens the row's context menu as a long press would; idling shows the dialog with its
		// Delete row.
		news.showContextMenuForChild(welcome);
		ShadowLooper.idleMainLooper();
		row(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
		// Counted before OK, because confirming the delete leads to the sync awaited below.
		int shown = ShadowDialog.getShownDialogs().size();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Selecting by path no longer finds the row while it waits as D.
		assertNull(StaticMetadataDB.selectByFilePath(context, "/news/welcome.xml"));
		assertEquals("welcome.xml", rows("D").get(0).filename);
		AppDriver.waitFor(() -> news.getCount() == 1, 10000);
		awaitSync(shown);
		// Passing true includes hidden rows, so an empty result means the sync removed the row
		// itself.
		assertTrue(StaticMetadataDB.select(context, new String[] {"path"}, new String[] {"/news/welcome.xml"}, true).isEmpty());
		// and its metadata rows with it
		try (Cursor orphans = new MetadataOpenHelper2(context).getReadableDatabase().rawQuery("SELECT id FROM tableMetadata WHERE id NOT IN (SELECT primeryKey FROM tableItem)", null)) {
			assertEquals(0, orphans.getCount());
		}
	}

	@Test
	public void listRefreshesAfterASyncStartedFromAPageLink() throws Exception {
		main = AppDriver.home(true);
		ListView news = AppDriver.views(decor(), ListView.class).get(0);
		// Two rows before, three once the sync brings extra.xml.
		assertEquals(2, news.getCount());
		// upload returns the new node id, which the metadata call uses to title the document
		// Extra.
		String id = upload("/news/extra.xml", SAM, "<sam layout=\"list\"><html title=\"Extra\"><![CDATA[<p>extra</p>]]></html></sam>");
		AppDriver.api("POST", "/sync/1/metadata?id=" + id, "application/json", "{\"sbd:title\":\"Extra\"}");
		tab("Home");
		int shown = ShadowDialog.getShownDialogs().size();
		// the page's link "Synchronise now" (sync://): Robolectric's WebView follows no links, so its client gets the URL
		WebView page = null;
		for (WebView view : AppDriver.views(decor(), WebView.class)) {
			ShadowWebView.LoadDataWithBaseURL html = shadowOf(view).getLastLoadDataWithBaseURL();
			page = html != null && html.data.contains("href=\"sync://\"") ? view : page;
		}
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sync://"));
		awaitSync(shown);
		AppDriver.waitFor(() -> news.getCount() == 3, 10000);
	}

	/** Strings published for the device's language re-root the UI with their labels; another language's are only kept. */
	@Test
	public void stringsForTheDeviceLanguageReRootTheUi() throws Exception {
		main = AppDriver.home(true);
		MasterFragment root = main.get().getRootFragment();
		// Language folders are named by the display name in the default locale, for example
		// "German" under an English default.
		String other = Locale.GERMAN.getDisplayLanguage();
		String strings = "<strings><string name=\"lbl_sync\">Pull now</string><string name=\"greeting\">Hello</string></strings>";
		upload("/languages/" + other + "/strings.xml", "text/xml", strings);
		AppDriver.sync(main.get());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// The other language's file is stored, yet the root stays the same and the Sync label is
		// unchanged.
		assertTrue(SystemInfo.getLanguageUrl(other).exists());
		assertSame(root, main.get().getRootFragment());
		assertTrue(AppDriver.screen(main.get()).contains("tab: Sync"));

		// The same strings under the device's language: lbl_sync becomes Pull now and greeting
		// becomes readable.
		upload("/languages/" + Locale.getDefault().getDisplayLanguage() + "/strings.xml", "text/xml", strings);
		AppDriver.sync(main.get());
		// Waits for a new root, then idles so the tabs are rebuilt with the new labels.
		AppDriver.waitFor(() -> root != main.get().getRootFragment(), 10000);
		ShadowLooper.idleMainLooper();
		assertTrue(AppDriver.screen(main.get()).contains("tab: Pull now"));
		assertEquals("Hello", App.getStringResource("greeting"));

		// a file that does not parse, or holds no strings, gives none
		assertNull(new LanguageProperties(null, Locale.getDefault()).getString("greeting"));
		// A strings element with an empty child list.
		XmlElement none = new XmlElement(1, "strings");
		none.children = new ArrayList<>();
		assertNull(new LanguageProperties(none, Locale.getDefault()).getString(R.string.lbl_sync));
	}

	@Test
	public void offlineTheAppOffersTheNetworkAndRunsParkedWorkWhenItIsBack() throws Exception {
		main = AppDriver.home(true);
		// The restart registers for push. Waiting for it means the logout at the end has a
		// registration to remove.
		main.pause().stop().restart().resume();
		AppDriver.waitFor(() -> !server.registrations().isEmpty(), 10000);

		// the connection drops right after the sync checked its ticket
		long anchor = AccountUtil.getAnchor();
		int before = ShadowDialog.getShownDialogs().size();
		menu("Sync");
		CountDownLatch checked = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks in order, so the latch counts down only after the task the
		// Sync action queued. 20 s bounds that wait.
		AsyncTask.SERIAL_EXECUTOR.execute(checked::countDown);
		assertTrue(checked.await(20, TimeUnit.SECONDS));
		network(false);
		AppDriver.waitFor(() -> ShadowDialog.getShownDialogs().size() > before, 10000);
		// The first dialog after the count must be the offline alert.
		AlertDialog offline = (AlertDialog) ShadowDialog.getShownDialogs().get(before);
		assertEquals(main.get().getString(R.string.msg_noInternetConnection), shadowOf(offline).getMessage().toString());
		offline.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The positive button switched Wi-Fi back on, undoing network(false).
		assertTrue(((WifiManager) main.get().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
		// No sync ran offline. Restoring the network below runs the parked one, raising the
		// anchor.
		assertEquals(anchor, AccountUtil.getAnchor());
		network(true);
		AppDriver.waitFor(() -> AccountUtil.getAnchor() > anchor, 30000);

		// a page's mark-read given offline is sent when the connection is back, and only then
		WebPageTest.tapRow(main.get(), "Summer fair");
		WebView page = WebPageTest.page(main.get());
		network(false);
		WebPageTest.follow(page, "zalvovo:?script=updateUnread&targetId=prog-1");
		// Offline, the mark-read stays local: the server still lists prog-1 unread.
		assertTrue(unread().contains("prog-1"));
		network(true);
		// Back online the mark-read is sent, and the page gets its callback.
		assertEquals("javascript:updateUnread(\"prog-1\")", WebPageTest.loaded(page, "javascript:updateUnread"));
		assertFalse(unread().contains("prog-1"));
		WebPageTest.follow(page, "host://");
		network(false);
		network(true);
		WebPageTest.settle(1000);
		// After an offline and online flip, setHost is still the last script, so no parked page
		// call was replayed a second time.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:setHost"));
		main.get().onBackPressed();

		// logging out offline: the unregistration is retried once, then waits for the connection
		network(false);
		tab("Sync");
		// Logout asks for confirmation; OK starts the unregistration.
		menu("Logout");
		ShadowLooper.idleMainLooper();
		int shown = ShadowDialog.getShownDialogs().size();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// At least two new dialogs appear while the server still holds the registration; it goes
		// once the connection returns.
		AppDriver.waitFor(() -> ShadowDialog.getShownDialogs().size() >= shown + 2, 10000);
		assertFalse(server.registrations().isEmpty());
		network(true);
		AppDriver.waitFor(() -> server.registrations().isEmpty(), 10000);
	}

	private static String unread() throws Exception {
		// The unread map as the server's API returns it, read as a string.
		return new JSONObject(AppDriver.api("GET", "/sync/1/metadata?id=" + ProtocolHandlerTest.SUMMER_FAIR, null, null)).getString("sbd:unread");
	}

	private View decor() {
		return main.get().getWindow().getDecorView();
	}

	/** Taps the tab with the label. */
	private void tab(String label) {
		for (CustomTabButton button : AppDriver.views(decor(), CustomTabButton.class)) {
			// The label is read from the button's field label through reflection.
			if (label.equals(ReflectionHelpers.getField(button, "label"))) {
				button.performClick();
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no tab " + label);
	}

	/** Taps the visible row of a list or grid that shows the text. */
	private static void row(View root, String text) {
		for (AbsListView list : AppDriver.views(root, AbsListView.class)) {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (AppDriver.screen(list.getChildAt(i)).toString().contains(text)) {
					// Children count from the first visible row, so the adapter position adds
					// getFirstVisiblePosition. For example, child 2 with first visible 5 is
					// position 7.
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
					ShadowLooper.idleMainLooper();
					return;
				}
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	/** Taps the title bar's action with the title, as the system hands it to the activity. */
	private void menu(String title) {
		Menu menu = shadowOf(main.get()).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				// Hands the item over as the system would for the options panel, without opening a
				// menu.
				main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no action " + title);
	}

	/** The sync's progress dialog, the next dialog shown after the given count, shows and closes. */
	private void awaitSync(int shown) {
		AppDriver.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown, 20000);
		// The dialog at index shown must be the sync's progress dialog; the sync counts as over
		// once it hides, allowed 60 s.
		Dialog progress = ShadowDialog.getShownDialogs().get(shown);
		assertEquals(main.get().getString(R.string.msg_syncInProgress), shadowOf((ProgressDialog) progress).getMessage().toString());
		AppDriver.waitFor(() -> !progress.isShowing(), 60000);
	}

	private List<Metadata> rows(String status) {
		// true includes rows hidden by their status, such as D.
		return StaticMetadataDB.select(main.get(), new String[] {"status"}, new String[] {status}, true);
	}

	/** The device's connection goes down or comes back; the system tells the app with CONNECTIVITY_CHANGE. */
	private static void network(boolean connected) {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A Wi-Fi NetworkInfo whose detailed state, availability and state all follow connected;
		// when down there is no active network.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, connected, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(connected ? wifi : null);
		// Going down also switches Wi-Fi off, which the offline dialog's positive button turns
		// back on.
		if (!connected) {
			((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		}
		// Carries the extras the system sends, EXTRA_NO_CONNECTIVITY true when down; idling
		// delivers it to the app's receivers.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
		ShadowLooper.idleMainLooper();
	}

	/** Puts a file into the server's store through its API, as another client would; returns its node id. */
	private String upload(String path, String type, String content) throws Exception {
		// Creates the parent folder first, for example /sync/1/mkdir/news for /news/extra.xml.
		AppDriver.api("POST", "/sync/1/mkdir" + path.substring(0, path.lastIndexOf('/')), null, "");
		// Cuts the id value out of the JSON reply with a regex; a reply without an id field comes
		// back unchanged.
		return AppDriver.api("POST", "/sync/1/media" + path, type, content).replaceAll(".*\"id\":\"([^\"]+)\".*", "$1");
	}
}
