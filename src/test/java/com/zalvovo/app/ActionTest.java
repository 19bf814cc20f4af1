/*
 * Each test sets the field a to the launched home screen and works through small helpers. news()
 * reads the News rows after idling the main looper. rowAction and choose pick an entry from a
 * row's context menu. option builds and selects an options-menu item. serverPath and the
 * AppDriver.api calls check the documents on the stub server. The last tests check action parsing
 * and the shipped configuration without a screen.
 */
package com.zalvovo.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.Action;
import com.zalvovo.app.persistance.model.actions.ActionInterface;
import com.zalvovo.app.persistance.model.actions.SyncAction;
import com.zalvovo.app.persistance.model.elements.Http;
import com.zalvovo.app.zalvovo_app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The actions of res/raw/app.xml as a person runs them: long press on a News row, the options
 * menu and action bar of the News tab, the side drawer; documents from the server stand-in.
 */
public class ActionTest extends AppTest {

	/**
	 * Server ids of the Summer fair and Welcome documents, as the archive and delete tests show.
	 */
	private static final String FAIR = "326a5d67-0ccf-4fb3-8df7-3ba316bd60a9", WELCOME = "30416096-0f0a-4e26-ae10-2d5764ec3235";

	private MainFragmentActivity a;

	private ListView list() {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** The titles of the News rows. */
	private List<String> news() {
		// Lets pending main-thread work update the list before its rows are read.
		ShadowLooper.idleMainLooper();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list().getCount(); i++) {
			// Each row's item is a Metadata, whose title is the shown text.
			titles.add(((Metadata) list().getItemAtPosition(i)).getMetadataValue(Metadata.Item.TITLE));
		}
		return titles;
	}

	/** Long press on a News row, then the item of the context menu. */
	private void rowAction(int row, String title) {
		list().getChildAt(row).performLongClick();
		// The context menu is shown as a dialog, and its first ListView holds the entries.
		choose(AppDriver.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0), title);
	}

	private static void choose(ListView menu, String title) {
		for (int i = 0; i < menu.getCount(); i++) {
			Object item = menu.getItemAtPosition(i);
			// Entries are platform MenuItems or app actions; an action's title is resolved through
			// App.getStringResource before comparing.
			String text = item instanceof MenuItem ? ((MenuItem) item).getTitle().toString() : App.getStringResource(((ActionInterface) item).getTitle());
			if (title.equals(text)) {
				// A click with no view, at position i with id i, is enough for the list's click
				// listener.
				menu.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Fails the test instead of silently doing nothing when no entry matches.
		throw new AssertionError("no menu item " + title);
	}

	/** The item of the options menu (action bar and overflow) of the shown screen. */
	private void option(String title) {
		RoboMenu menu = new RoboMenu(a);
		// The same calls the platform makes before showing the options menu, so prepare-time
		// changes to items are included.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().equals(title)) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no option " + title + " in " + menu.size() + " " + AppDriver.screen(a));
	}

	private List<String> documentFragments() {
		List<String> tags = new ArrayList<>();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// The fragment list can hold null entries; document screens are the fragments whose
			// tag contains SamContent.
			if (f != null && f.getTag() != null && f.getTag().contains("SamContent")) {
				tags.add(f.getTag());
			}
		}
		return tags;
	}

	/** Where the server keeps the document, or null when it has none. */
	private String serverPath(String id) throws Exception {
		String json = AppDriver.api("GET", "/sync/1/metadata?id=" + id, null, null);
		// AppDriver.api returns null when the server has no metadata for the id.
		return json == null ? null : new JSONObject(json).getString("path");
	}

	@Test
	public void archiveTakesTheDocumentOutOfTheFolderWithTheNextSync() throws Exception {
		a = AppDriver.home(true).get();
		// Rows are in this order, so row 0 is Summer fair and row 1 is Welcome.
		assertEquals(List.of("Summer fair", "Welcome"), news());
		rowAction(0, "Archive");
		AppDriver.sync(a);
		// The archived document leaves the list only after the sync, and it now sits under
		// /archive on the server.
		assertEquals(List.of("Welcome"), news());
		assertEquals("/archive/summer-fair.xml", serverPath(FAIR));
	}

	@Test
	public void deleteAsksThenDropsTheDocumentHereAndOnTheServer() throws Exception {
		a = AppDriver.home(true).get();
		rowAction(1, "Delete");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppDriver.screen(confirm.getWindow().getDecorView()).contains("TextView: " + a.getString(R.string.msg_deleteConfirmation)));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The deleted row disappears locally straight away, before any sync.
		assertEquals(List.of("Summer fair"), news());
		// the delete's own sync
		AppDriver.waitFor(() -> AppDriver.api("GET", "/sync/1/metadata?id=" + WELCOME, null, null) == null, 30000);
		assertEquals("/news/summer-fair.xml", serverPath(FAIR));
		AppDriver.sync(a);
		// A later sync does not bring the deleted document back.
		assertEquals(List.of("Summer fair"), news());
	}

	@Test
	public void moveTakesTheDocumentToTheOtherFolder() throws Exception {
		a = AppDriver.home(true).get();
		rowAction(0, "Move to docs");
		AppDriver.sync(a);
		assertEquals(List.of("Welcome"), news());
		// The docs folder's grid now has 3 items, the moved document among them.
		assertEquals(3, AppDriver.views(a.getWindow().getDecorView(), GridView.class).get(0).getCount());
		assertEquals("/docs/summer-fair.xml", serverPath(FAIR));
	}

	@Test
	public void refreshShowsWhatChangedUnderTheList() throws Exception {
		a = AppDriver.home(true).get();
		rowAction(0, "Archive");
		// Archiving alone leaves both rows in place until the list is refreshed.
		assertEquals(2, news().size());
		option("Refresh");
		assertEquals(List.of("Welcome"), news());
	}

	@Test
	public void fragmentActionClosesTheScreenOfTheDocument() throws Exception {
		a = AppDriver.home(true).get();
		// Opens row 1, the Welcome document.
		list().performItemClick(list().getChildAt(1), 1, 1);
		// a document not read before is read in the background first
		AppDriver.waitFor(() -> !documentFragments().isEmpty(), 20000);
		assertEquals(1, documentFragments().size());
		// Going back to the list leaves the document's fragment in place; the Close action removes
		// it.
		a.onBackPressed();
		ShadowLooper.idleMainLooper();
		rowAction(1, "Close");
		assertEquals(List.of(), documentFragments());
	}

	@Test
	public void jumpFindsTheFrameButGoesNowhere() throws Exception {
		a = AppDriver.home(true).get();
		List<String> before = AppDriver.screen(a);
		option("Contact");
		// Contact is a jump action, and the screen is the same before and after it.
		assertEquals(before, AppDriver.screen(a));
		assertEquals(List.of(), documentFragments());
	}

	@Test
	public void syncFromTheActionBarAndTheSideDrawer() throws Exception {
		// Unlike the other tests, home(false) starts with an empty News list; only the syncs below
		// fill it.
		a = AppDriver.home(false).get();
		assertEquals(List.of(), news());
		for (ActionMenuItemView item : AppDriver.views(a.getWindow().getDecorView(), ActionMenuItemView.class)) {
			if (item.getText().toString().equals(a.getString(R.string.lbl_sync))) {
				item.performClick();
			}
		}
		AppDriver.waitFor(() -> news().size() == 2, 30000);
		// Removing the Summer fair media on the server lets the drawer sync show that the list
		// follows the server.
		assertNotNull(AppDriver.api("DELETE", "/sync/1/media?id=" + FAIR, null, null));
		DrawerLayout drawer = AppDriver.views(a.getWindow().getDecorView(), DrawerLayout.class).get(0);
		drawer.openDrawer(Gravity.LEFT);
		for (int i = 0; i < drawer.getChildCount(); i++) {
			if (drawer.getChildAt(i) instanceof ListView) {
				// the left drawer's list (the side of app.xml)
				choose((ListView) drawer.getChildAt(i), a.getString(R.string.lbl_sync));
				break;
			}
		}
		AppDriver.waitFor(() -> news().equals(List.of("Welcome")), 30000);
	}

	@Test
	public void httpAndHtmlActionsOpenTheirPages() throws Exception {
		a = AppDriver.home(false).get();
		option("Town hall");
		// The http action opens its page from the stub server, on that server's port.
		assertTrue(AppDriver.screen(a).toString(), AppDriver.screen(a).contains("web page: http://127.0.0.1:" + server.port() + "/repository/service/places/town-hall.html"));
		a.onBackPressed();
		ShadowLooper.idleMainLooper();
		option("About");
		// The html action loads its markup with loadDataWithBaseURL instead of opening a URL.
		assertTrue(AppDriver.views(a.getWindow().getDecorView(), WebView.class).stream().anyMatch(page ->
				shadowOf(page).getLastLoadDataWithBaseURL() != null && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("About the news")));
		// one without a url has no page to open
		assertNull(new Http((String) null).getContentOrUrl());
	}

	/** An action keeps the actions listed under it, and takes a parent's action beside one of them without a title. */
	@Test
	public void actionKeepsItsOwnActionsAndTakesItsParentsOnes() {
		// XmlElement takes an id and a tag name; the tree is sync, then actions, then sync.
		XmlElement sync = new XmlElement(0, "sync"), actions = new XmlElement(1, "actions");
		actions.appendChildren(new XmlElement(2, "sync"));
		sync.appendChildren(actions);
		AbstractAction action = new SyncAction(sync), parents = new SyncAction(null);
		// The nested sync is the action's only child action.
		assertEquals(1, action.getActions().size());
		parents.title = "Sync";
		action.addParentAction(parents);
		// Adding the titled parent action raises the count to 2.
		assertEquals(2, action.getActions().size());
	}

	@Test
	public void samActionOpensTheStoredDocument() throws Exception {
		a = AppDriver.home(true).get();
		option("Open welcome");
		// The stored Welcome document opens as its own tab, alongside the Contact tab.
		assertTrue(AppDriver.screen(a).toString(), AppDriver.screen(a).containsAll(List.of("tab: Welcome (selected)", "tab: Contact")));
	}

	/** An action tag the registry lacks stops the app's start (App.onCreate): the shipped one has none. */
	@Test
	public void theShippedConfigurationUsesRegisteredActionsOnly() throws Exception {
		// Parses the raw app.xml resource directly and collects every actions element, however
		// deeply it is nested.
		NodeList lists = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(App.getInstance().getResources().openRawResource(R.raw.app)).getElementsByTagName("actions");
		for (int i = 0; i < lists.getLength(); i++) {
			// Only direct children count as actions; text and comment nodes are skipped by the
			// Element check.
			for (Node n = lists.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					// Using the tag as the message names the unregistered action when the check
					// fails.
					assertNotNull(n.getNodeName(), Action.getInstance().getActionClass(n.getNodeName()));
				}
			}
		}
	}
}
