/*
 * Robolectric tests that run the app's sync, both through its UI and through the sync tasks, and
 * then check the result on the device (anchor, metadata rows, stored files, the shown list) and on
 * the stub server over HTTP. Each test opens the main activity with AppDriver.home and stores it
 * in the main field. The tab, row and sync helpers all read that field, so a test must set it
 * before it calls them. Server-side checks go through call, which reaches the stub server on the
 * server field's port and authenticates with a ticket from the login endpoint. Each sync is
 * awaited through a listener callback with a generous time limit.
 */
package com.zalvovo.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.db.MetadataOpenHelper2;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.sync.Result;
import com.zalvovo.app.sync.SyncListener;
import com.zalvovo.app.sync.SyncListenerImpl;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.sync.SyncTask2;
import com.zalvovo.app.views.navigation.CustomTabButton;
import com.zalvovo.app.zalvovo_app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** H1 a sync from the sync tab, H2 local changes reach the server, H3 the delta and its media arrive. */
public class SyncTest extends AppTest {

	/**
	 * Node ids of two documents. They are used as the id query parameter of server calls and to
	 * look up rows in the local metadata database.
	 */
	private static final String WELCOME = "30416096-0f0a-4e26-ae10-2d5764ec3235", FAIR = "326a5d67-0ccf-4fb3-8df7-3ba316bd60a9";

	/**
	 * Activity under test. Each test sets it first, and every helper below reads it.
	 */
	private MainFragmentActivity main;

	/**
	 * Clicks every tab button whose private label field, read by reflection, equals the text. With
	 * no match nothing is clicked and no error is raised, so a wrong label shows up only in later
	 * assertions.
	 */
	private void tab(String label) {
		for (CustomTabButton tab : AppDriver.views(main.getWindow().getDecorView(), CustomTabButton.class)) {
			if (label.equals(ReflectionHelpers.getField(tab, "label"))) {
				tab.performClick();
			}
		}
		AppDriver.screen(main);
	}

	/** Does what starts a sync and waits for its end. */
	private void syncAfter(Runnable start) {
		// A one-element array, because the anonymous listener can capture only effectively final
		// locals but still has to record the finish.
		final boolean[] done = { false };
		// The listener is registered before start runs, so a sync that ends at once still reaches
		// it. Only onSyncFinished has an effect.
		SyncListener.listener.add(new SyncListener() {
			public void onSyncStarted() {
			}

			public void onSyncFinished() {
				done[0] = true;
			}

			public void onItemReceived(SyncTask.Item item) {
			}
		});
		start.run();
		// Waits up to 60000 ms for the finish callback. The screen is read only after the sync has
		// ended.
		AppDriver.waitFor(() -> done[0], 60000);
		AppDriver.screen(main);
	}

	/** Long-presses a row of the shown list and picks the context menu item. */
	private void rowAction(String row, String title) {
		ArrayList<View> found = new ArrayList<>();
		// The text search covers only the first ListView found in the window. If no view shows the
		// row text, get(0) throws IndexOutOfBoundsException.
		AppDriver.views(main.getWindow().getDecorView(), ListView.class).get(0).findViewsWithText(found, row, View.FIND_VIEWS_WITH_TEXT);
		View view = found.get(0);
		// The match may be a nested text view. Climbing to the ListView's direct child gives the
		// row itself, which is what takes the long press.
		while (!(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		view.performLongClick();
		// The long press opens the context menu as a dialog, and its items are the first ListView
		// in the latest dialog. Each item whose text equals the title is clicked, using its
		// position and adapter id.
		ListView menu = AppDriver.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < menu.getCount(); i++) {
			if (title.equals(menu.getItemAtPosition(i).toString())) {
				menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
			}
		}
		AppDriver.screen(main);
	}

	private String call(String method, String path, String body) throws Exception {
		// Reaches the stub server directly, without the app. The URL is the loopback address, the
		// current server port, the server's path prefix and the path.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + StubServer.PREFIX + path).openConnection();
		connection.setRequestMethod(method);
		// A non-null body switches the connection to output and is sent as UTF-8. A null body
		// sends nothing.
		if (body != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(UTF_8));
		}
		// Reads the whole answer as UTF-8. HttpURLConnection throws IOException here on an error
		// status, which fails the test.
		return new String(connection.getInputStream().readAllBytes(), UTF_8);
	}

	private String ticket() throws Exception {
		// Logs in to the stub server and returns data.ticket from the JSON answer. Tests pass it
		// as the alf_ticket query parameter.
		return new JSONObject(call("POST", "/api/login", "{\"username\":\"demo\",\"password\":\"demo\"}")).getJSONObject("data").getString("ticket");
	}

	@Test
	public void syncTabButtonRunsASync() {
		main = AppDriver.home(false).get();
		tab("Sync");
		List<Button> buttons = AppDriver.views(main.getWindow().getDecorView(), Button.class);
		// The first button on the Sync tab must be the sync button, checked by its label before it
		// is clicked.
		assertEquals(main.getString(R.string.lbl_sync), buttons.get(0).getText().toString());
		syncAfter(buttons.get(0)::performClick);
		// The first dialog shown in this test is taken as the sync's progress dialog. It must be
		// closed by the time the finish callback has run.
		Dialog progress = ShadowDialog.getShownDialogs().get(0);
		assertEquals(main.getString(R.string.msg_syncInProgress), shadowOf((ProgressDialog) progress).getMessage().toString());
		assertFalse(progress.isShowing());
		// After the sync an anchor is recorded and five metadata rows are stored.
		assertTrue(AccountUtil.getAnchor() > 0);
		assertEquals(5, StaticMetadataDB.selectAll(main).size());
	}

	@Test
	public void newUpdatedAndDeletedDocumentsReachTheServer() throws Exception {
		main = AppDriver.home(true).get();
		// saveCopy adds a new local document that the next sync must upload.
		Metadata copy = saveCopy();
		// one that arrives in parts, as from the network, is stored whole
		byte[] welcome = Files.readAllBytes(Paths.get(SystemInfo.getRootUrl(), "news/welcome.xml"));
		// The second copy's node id is the first one's with "2" appended, so the two ids differ.
		Metadata parts = new Metadata(copy.nodeId + "2");
		parts.filename = "2_welcome.xml";
		parts.setMetadataValue(Metadata.Item.FILE_PATH, "/news/2_welcome.xml");
		// The stream yields the first 9 bytes and then the rest. A writer that stopped at the
		// first short read would store only 9 bytes, and the length wait below would time out.
		SystemInfo.saveSam(main, new SequenceInputStream(new ByteArrayInputStream(welcome, 0, 9), new ByteArrayInputStream(welcome, 9, welcome.length - 9)), parts);
		// Saving runs in the background, so the test polls until the stored file has the full
		// source length.
		AppDriver.waitFor(() -> new File(SystemInfo.getRootUrl(), "news/2_welcome.xml").length() == welcome.length, 10000);
		// an update (the archive action) and a deletion (the delete action, which syncs at once)
		rowAction("Summer fair", "Archive");
		long anchor = AccountUtil.getAnchor();
		syncAfter(() -> {
			// The delete action asks for confirmation. The positive button confirms, which starts
			// the sync that syncAfter awaits.
			rowAction("Welcome", "Delete");
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		});

		assertTrue(AccountUtil.getAnchor() > anchor);
		// Fetches the server's delta with a fresh ticket. The paths of its "new" nodes are
		// collected to check all three changes at once.
		JSONArray nodes = new JSONObject(call("GET", "/sync/1/delta?alf_ticket=" + ticket(), null)).getJSONArray("new");
		List<String> paths = new ArrayList<>();
		for (int i = 0; i < nodes.length(); i++) {
			paths.add(nodes.getJSONObject(i).getString("path"));
		}
		// Both new copies must be listed, the archived document must appear under its archive
		// path, and the deleted original must be absent.
		assertTrue(paths.toString(), paths.contains("/news/1_welcome.xml") && paths.contains("/news/2_welcome.xml"));
		assertTrue(paths.toString(), paths.contains("/archive/summer-fair.xml"));
		assertFalse(paths.toString(), paths.contains("/news/welcome.xml"));
	}

	@Test
	public void deltaAndItsMediaArriveAndTheFolderListShowsThem() throws Exception {
		main = AppDriver.home(true).get();
		String root = SystemInfo.getRootUrl();
		// Every file of the initial sync must exist under the root folder: three documents, plus a
		// stylesheet, an image and an HTML page that came with them.
		for (String file : new String[] { "/news/welcome.xml", "/news/summer-fair.xml", "/docs/contacts.xml",
				"/style/4f05e042-e94b-431f-8a0e-ec32032a210e.css", "/image/5667ef6a-8ae9-46c5-95fd-5a0e15d956a8.png", "/html/d5ed0bf7-6825-4a20-a02c-c035ff8a9cc5.html" }) {
			assertTrue(file, new File(root + file).isFile());
		}
		assertEquals(5, StaticMetadataDB.selectAll(main).size());
		// a document is stored as the server holds it, line for line
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/store/news/welcome.xml")), Files.readAllBytes(Paths.get(root, "news/welcome.xml")));
		List<String> screen = AppDriver.screen(main);
		// The shown list holds exactly two rows, each title in an italic text view.
		assertTrue(screen.toString(), screen.contains("list: 2 rows") && screen.contains("ItalicTextView: Welcome") && screen.contains("ItalicTextView: Summer fair"));

		// changes on the server since the anchor: one document deleted, one retitled
		String ticket = ticket();
		// Deletes WELCOME's media and retitles FAIR on the server. The next sync must carry both
		// changes to the device.
		call("DELETE", "/sync/1/media?id=" + WELCOME + "&alf_ticket=" + ticket, null);
		call("POST", "/sync/1/metadata?id=" + FAIR + "&alf_ticket=" + ticket, "{\"sbd:title\":\"Summer fair 2\"}");
		AppDriver.sync(main);
		screen = AppDriver.screen(main);
		// After the sync one row is left and it shows the new title. The database has one metadata
		// row fewer than the five it had before.
		assertTrue(screen.toString(), screen.contains("list: 1 rows") && screen.contains("ItalicTextView: Summer fair 2"));
		assertEquals(4, StaticMetadataDB.selectAll(main).size());
	}

	@Test
	public void webServiceCallsHandTheServersAnswersToTheirListener() throws Exception {
		main = AppDriver.home(true).get();
		// Listener answers are kept in order: index 0 for the stream call and index 1 for the
		// metadata call.
		List<Result> answers = new ArrayList<>();
		// a document's file, as a stream to read
		new WebUtil.CallWebService(main, new URL(WebUtil.getSyncMediaUrl() + "?id=" + FAIR), WebUtil.WebService.callWebServiceForInputStream)
				.setListener(answers::add).execute();
		// execute runs the call in the background, so the test waits until the listener has added
		// the first answer.
		AppDriver.waitFor(() -> answers.size() == 1, 20000);
		// With callWebServiceForInputStream, the Result's result field holds the response body as
		// a stream, here FAIR's document.
		assertTrue(new String(((InputStream) answers.get(0).result).readAllBytes(), UTF_8).contains("<sam "));

		// the metadata of two documents, one request each
		Metadata fair = StaticMetadataDB.selectByNodeId(main, FAIR), welcome = StaticMetadataDB.selectByNodeId(main, WELCOME);
		// The titles change only on the local objects, which are then sent.
		fair.setMetadataValue(Metadata.Item.TITLE, "Fair");
		welcome.setMetadataValue(Metadata.Item.TITLE, "Hello");
		// Both metadata objects go to one execute call. The answer's results list holds one entry
		// for each object, so 2 here.
		new WebUtil.CallWebService(main, new URL(WebUtil.getSyncMetadataUrl()), WebUtil.WebService.updateMetadata).setJson(new JSONObject())
				.setRequestMethod(WebUtil.RequestMethod.POST).setListener(answers::add).execute(fair, welcome);
		AppDriver.waitFor(() -> answers.size() == 2, 20000);
		assertEquals(2, answers.get(1).results.size());
		// Reads each title back from the server to show that each request reached its own node.
		assertEquals("Fair", new JSONObject(call("GET", "/sync/1/metadata?id=" + FAIR + "&alf_ticket=" + ticket(), null)).getString("sbd:title"));
		assertEquals("Hello", new JSONObject(call("GET", "/sync/1/metadata?id=" + WELCOME + "&alf_ticket=" + ticket(), null)).getString("sbd:title"));
	}

	@Test
	public void mediaWhoseDownloadFailedIsDownloadedNextTime() throws Exception {
		main = AppDriver.home(true).get();
		// The first link in FAIR's metadata, as the server returns it, is the one whose download
		// is tested.
		Metadata.Link icon = new Metadata(new JSONObject(call("GET", "/sync/1/metadata?id=" + FAIR + "&alf_ticket=" + ticket(), null))).links.get(0);
		File file = new File(SystemInfo.getRootUrl() + "/image/5667ef6a-8ae9-46c5-95fd-5a0e15d956a8.png");
		// The stored image is deleted so that the file is missing on the device, which means the
		// next attempt has to fetch it.
		assertTrue(file.delete());
		// the server can't be reached while a sync loads it
		server.stop();
		// While the server is stopped, the download attempt must end in an IOException.
		assertThrows(IOException.class, () -> WebUtil.downloadAndSaveIfNew(icon, main));
		// The restarted server replaces the field, so call and server.port use the new instance
		// from here on.
		server = AppDriver.startServer(0);
		// The retry after the failure must report "loaded" and restore the file.
		assertEquals("loaded", WebUtil.downloadAndSaveIfNew(icon, main));
		assertTrue(file.isFile());
	}

	/** A delta that cannot be read, or an entry of it, applies nothing and keeps the anchor, so the next sync asks again. */
	@Test
	public void unreadableDeltaKeepsTheAnchor() {
		main = AppDriver.home(true).get();
		long anchor = AccountUtil.getAnchor();
		// The delta's timestamp is 1000 above the anchor, so a delta that got applied would move
		// the anchor. For an anchor of 5000 the timestamp is "6000".
		String later = "{\"timestamp\":\"" + (anchor + 1000) + "\",\"new\":";
		// In the first body "new" is a string rather than an array. onResponse is called directly,
		// with no network request.
		new SyncTask(main).onResponse(new Result(later + "\"none\"}"));
		// In the second body "new" is an array whose entry is a string rather than an object.
		new SyncTask(main).onResponse(new Result(later + "[\"none\"]}"));
		assertEquals(anchor, AccountUtil.getAnchor());
	}

	/** The second sync task: a new document is uploaded, stored once and moves the anchor; an app.xml from the server rebuilds the UI. */
	@Test
	public void secondSyncTaskUploadsANewDocumentAndRebuildsTheUiOnAnAppXml() throws Exception {
		main = AppDriver.home(true).get();
		// saveCopy stores the new document that the first sync2 run must upload.
		saveCopy();
		long anchor = AccountUtil.getAnchor();
		sync2();
		assertTrue(AccountUtil.getAnchor() > anchor);
		// Exactly one row for the copy's path in the second task's table, so the upload stored it
		// once.
		try (Cursor rows = new MetadataOpenHelper2(main).getReadableDatabase().rawQuery("SELECT id FROM tableItem WHERE path=?", new String[] { "/news/1_welcome.xml" })) {
			assertEquals(1, rows.getCount());
		}

		// Keeps the current root fragment to detect when the UI is rebuilt.
		MasterFragment root = main.getRootFragment();
		// Creates the appxml folder on the server, then uploads into it an app.xml with tab
		// navigation and two HTML pages.
		AppDriver.api("POST", "/sync/1/mkdir/appxml", null, "");
		AppDriver.api("POST", "/sync/1/media/appxml/app.xml", "text/xml", "<app appName=\"zalvovo\"><app-properties><navigation type=\"tabs\"/></app-properties>"
				+ "<html title=\"One\"><![CDATA[<p>1</p>]]></html><html title=\"Two\"><![CDATA[<p>2</p>]]></html></app>");
		sync2();
		// The rebuild shows as the activity's root fragment being replaced by another object.
		AppDriver.waitFor(() -> root != main.getRootFragment(), 10000);
	}

	/** A new document, as a page's sam:// form saves it: a copy of Welcome under /news/1_welcome.xml. */
	private Metadata saveCopy() throws IOException {
		// The node id comes from the current time in milliseconds, so each call gets a new id.
		Metadata copy = new Metadata(String.valueOf(System.currentTimeMillis()));
		copy.filename = "1_welcome.xml";
		copy.setMetadataValue(Metadata.Item.FILE_PATH, "/news/1_welcome.xml");
		copy.setMetadataValue(Metadata.Item.TITLE, "Copy");
		final boolean[] saved = { false };
		// saveSam2 reads the stored Welcome document and reports through the callback. A false
		// result leaves the flag unset, so the wait runs to its 10000 ms limit.
		SystemInfo.saveSam2(main, new FileInputStream(SystemInfo.getRootUrl() + "/news/welcome.xml"), copy, ok -> saved[0] = ok);
		AppDriver.waitFor(() -> saved[0], 10000);
		return copy;
	}

	/** Runs a sync of the second sync task and waits until its progress dialog has closed. */
	private void sync2() {
		// Counts the dialogs shown before this sync. The next dialog, at this index, is taken as
		// the sync's progress dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		final boolean[] done = { false };
		// Starts the second sync task with a listener that only records the finish.
		SyncTask2.sync(main, new SyncListenerImpl() {
			public void onSyncFinished() {
				done[0] = true;
			}
		});
		AppDriver.waitFor(() -> done[0], 60000);
		// Besides the finish callback, the test waits until a dialog beyond those counted earlier
		// exists and the first of them is no longer showing.
		AppDriver.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown && !ShadowDialog.getShownDialogs().get(shown).isShowing(), 10000);
	}
}
