/*
 * Runs the app variant through PraxisAppRunner, on a configuration built before each test from the
 * bundled raw app.xml by text replacements, written to appxml/app.xml and deleted after the test.
 * App.onCreate is run again so the app reads the written file. Helpers walk the login screen,
 * lists, long-press menus, options menus and tabs. The tests check the login form, page titles,
 * the appointment action, what deletes and metadata links send to the server (read back through
 * AppDriver.api and the server's private "unsubscribed" map), push handling, tab drawing and the
 * place search.
 */
package com.zalvovo.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.zalvovo.app.account.AccountUtil;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.activities.SplashScreen;
import com.zalvovo.app.activities.TermsAndConditions;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.actions.ActionInterface;
import com.zalvovo.app.praxis_app.push.GcmIntentService;
import com.zalvovo.app.sync.SyncTask;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.views.navigation.CustomTabButton;
import com.zalvovo.app.zalvovo_app.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PraxisApp variant (application id com.zalvovo.app.praxis_app), whose classes under
 * com.zalvovo.app.praxis_app take the place of the base ones, on its own configuration: the
 * shipped app.xml with forgot-password and register pages at login, an appointment action and
 * the doctors' offices as the place search's source, delivered as appxml/app.xml.
 */
@RunWith(PraxisAppRunner.class)
public class PraxisAppTest extends AppTest {

	/**
	 * Node ids of the Welcome and Summer fair documents; the tests use them to query the server's
	 * metadata and to compare the unsubscribed entries.
	 */
	static final String WELCOME = "30416096-0f0a-4e26-ae10-2d5764ec3235", FAIR = "326a5d67-0ccf-4fb3-8df7-3ba316bd60a9";

	@Before
	public void praxisConfiguration() throws Exception {
		// The arguments form pairs of search and replacement text. The login element gets the
		// forgotPassword and register pages, refresh gets a createAppointment action beside it,
		// and the data attribute is replaced by nothing.
		configure(server, "<login>", "<login forgotPassword=\"/places/town-hall.html\" register=\"/places/central-library.html\">",
				"<refresh titleKey=\"Refresh\"/>", "<refresh titleKey=\"Refresh\"/><createAppointment titleKey=\"New appointment\"/>",
				" data=\"/repository/service/places.kml\"", "");
	}

	/** The configuration file goes with the test, so that a later start of the app reads the shipped one. */
	@After
	public void dropConfiguration() {
		// The result of delete is not checked, so a file that is already gone is no error.
		new File(SystemInfo.getRootUrl(), "appxml/app.xml").delete();
	}

	/** The shipped app.xml with the replacements (pairs), pointed at the server stand-in, as the app's configuration file. */
	static void configure(server.StubServer server, String... replacements) throws Exception {
		// The address in the bundled file is pointed at the port the test server listens on.
		String xml = FileUtils.getRawFileContent(R.raw.app, App.getInstance()).replace("127.0.0.1:8080", "127.0.0.1:" + server.port());
		// Index i holds the text to find and i + 1 its replacement; replace changes every
		// occurrence, and each text must occur at least once or the assertion fails with that text
		// as its message.
		for (int i = 0; i < replacements.length; i += 2) {
			assertTrue(replacements[i], xml.contains(replacements[i]));
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		// Written as UTF-8 under the root URL, where the app looks for its configuration.
		FileUtils.saveFile(new File(SystemInfo.getRootUrl(), "appxml/app.xml"), xml.getBytes(StandardCharsets.UTF_8));
		// Must follow saveFile, so that the restarted App reads the new file.
		App.getInstance().onCreate();
	}

	/** A new document on the server, as the office publishes it: its id. */
	static String publish(String folder, String name, String type, String content) throws Exception {
		AccountUtil.storeCredentials("demo", "demo");
		// Only spaces in the path are escaped, as %20; other characters go into the URL as they
		// are.
		AppDriver.api("POST", "/sync/1/mkdir" + folder.replace(" ", "%20"), null, null);
		// The id is read from the JSON the media upload answers with.
		return new JSONObject(AppDriver.api("POST", "/sync/1/media" + (folder + "/" + name).replace(" ", "%20"), type, content)).getString("id");
	}

	/** The login screen after splash and terms. */
	private static Activity login() throws Exception {
		// Marks the splash and terms screens as seen under their tags; commit writes the
		// preferences before the launch that reads them.
		App.getInstance().getSharedPreferences("sharedPreferences", 0).edit().putBoolean(SplashScreen.getStaticTag(), true)
				.putBoolean(TermsAndConditions.getStaticTag(), true).commit();
		// The launched activity is moved on with next, which yields the login screen.
		return AppDriver.next(AppDriver.launch().get()).get();
	}

	/** Taps the row of the login form that shows the text. */
	private static void tapRow(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches text that contains the given text, ignoring case. The parent
		// of the first match is clicked, since the tap is done on the row and not on its label.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		// Runs the tasks posted by the click before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	/** The shown web page. */
	static WebView page(Activity activity) {
		// Waits up to 10000 for any web view to appear.
		AppDriver.waitFor(() -> !AppDriver.views(activity.getWindow().getDecorView(), WebView.class).isEmpty(), 10000);
		List<WebView> pages = AppDriver.views(activity.getWindow().getDecorView(), WebView.class);
		// With several web views, the last one the walk returns is used.
		return pages.get(pages.size() - 1);
	}

	/** The page follows a link, as the web view hands it to its client. */
	static boolean follow(WebView page, String url) {
		// The client is called directly, as the web view would call it; true means the app took
		// the link over instead of loading it.
		boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
		ShadowLooper.idleMainLooper();
		return handled;
	}

	static ListView list(Activity activity) {
		// The first ListView under the decor view; an empty result throws.
		return AppDriver.views(activity.getWindow().getDecorView(), ListView.class).get(0);
	}

	/** The row of the shown list with the document's title. */
	private static View row(Activity activity, String title) {
		ListView list = list(activity);
		// Every adapter item is searched, not only the laid-out rows, and each item must be a
		// Metadata whose TITLE is compared exactly.
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(((Metadata) list.getItemAtPosition(i)).getMetadataValue(Metadata.Item.TITLE))) {
				// The child index is the position minus the first visible position; position 7
				// with first visible position 5 gives child 2, and a row outside the laid-out
				// range yields null.
				return list.getChildAt(i - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Taps the row of the shown list with the document's title. */
	static void open(Activity activity, String title) {
		View row = row(activity, title);
		ListView list = list(activity);
		// The position is read back from the row view, and the same number is passed as the id.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		ShadowLooper.idleMainLooper();
	}

	/** Long press on the row of the shown list with the document's title, then the item of the context menu. */
	private static void rowAction(Activity activity, String title, String action) {
		row(activity, title).performLongClick();
		// The long press opens a dialog, and its first ListView holds the actions.
		ListView menu = AppDriver.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
		for (int i = 0; i < menu.getCount(); i++) {
			Object item = menu.getItemAtPosition(i);
			// An entry is either a MenuItem with its own title or an ActionInterface whose title
			// is a string resource key resolved through App.getStringResource.
			if (action.equals(item instanceof MenuItem ? ((MenuItem) item).getTitle().toString() : App.getStringResource(((ActionInterface) item).getTitle()))) {
				// The item is clicked with a null view, by position and id only.
				menu.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no menu item " + action);
	}

	/** Accepts the latest confirmation. */
	private static void accept() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posts before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	/** The options menu (action bar and overflow) of the shown screen. */
	private static RoboMenu options(Activity activity) {
		// A fresh menu filled as the framework fills it: created first, then prepared, so items
		// changed while preparing show up too.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The position of the item with the title in the menu, or -1. */
	private static int index(RoboMenu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			// Exact title match; the index of the first match is returned.
			if (menu.getItem(i).getTitle().equals(title)) {
				return i;
			}
		}
		return -1;
	}

	private static CustomTabButton tab(Activity activity, String label) {
		for (CustomTabButton tab : AppDriver.views(activity.getWindow().getDecorView(), CustomTabButton.class)) {
			// Same exact match on the private field "label" as the navigation tests use, but the
			// button is returned without being clicked.
			if (label.equals(ReflectionHelpers.getField(tab, "label"))) {
				return tab;
			}
		}
		throw new AssertionError("no tab " + label);
	}

	@Test
	public void loginHasANoPasswordToggleAndOpensTheRegisterPage() throws Exception {
		Activity login = login();
		assertTrue(AppDriver.screen(login).containsAll(Arrays.asList("ItalicTextView: " + login.getString(R.string.lbl_noPassword),
				"ItalicTextView: " + login.getString(R.string.lbl_forgotPassword), "ItalicTextView: " + login.getString(R.string.lbl_register))));

		// The first radio button turns on the no-password mode, which leaves one text field, the
		// user name.
		AppDriver.views(login.getWindow().getDecorView(), RadioButton.class).get(0).performClick();
		assertEquals(1, AppDriver.views(login.getWindow().getDecorView(), EditText.class).size());
		AppDriver.views(login.getWindow().getDecorView(), EditText.class).get(0).setText("demo");
		// the form sends the placeholder as the password, which the stand-in's user demo does not have
		AppDriver.click(login, login.getString(R.string.lbl_login));
		// Waits up to 10000 for the toast that answers the login.
		AppDriver.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
		// The password stored for the no-password mode is the placeholder text.
		assertEquals("NO_PASSWORD_PLACEHOLDER", AccountUtil.getCredential(AccountUtil.Credential.PASSWORD));
		assertEquals(login.getString(R.string.msg_wrongCredentials), ShadowToast.getTextOfLatestToast());

		tapRow(login, login.getString(R.string.lbl_register));
		// The register row opens the register page configured before the test.
		assertEquals("http://" + WebUtil.HOST + "/repository/service/places/central-library.html", shadowOf(page(login)).getLastLoadedUrl());
	}

	@Test
	public void pageOpenedFromTheLoginScreenGivesItsTitleToTheTitleBar() throws Exception {
		Activity login = login();
		tapRow(login, login.getString(R.string.lbl_forgotPassword));
		WebView page = page(login);
		// the web view reports the loaded page (Robolectric's web view loads none)
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		TextView title = (TextView) ((AppCompatActivity) login).getSupportActionBar().getCustomView().findViewWithTag("title");
		// The title bar text is trimmed before it is compared with the page title.
		assertEquals(page.getTitle(), title.getText().toString().trim());
	}

	@Test
	public void createAppointmentOpensTheAppointmentPage() throws Exception {
		// The appointment page is published to /media before the home screen opens, for the action
		// to show it.
		publish("/media", "createAppointment.html", "text/html", "<html><body><h1>Book an appointment</h1></body></html>");
		MainFragmentActivity main = AppDriver.home(true).get();
		RoboMenu menu = options(main);
		// index returns -1 for a missing title, which getItem would then reject.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(index(menu, "New appointment")));
		WebView page = page(main);
		// The page arrives through loadDataWithBaseURL, so the test waits for that call rather
		// than a URL.
		AppDriver.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null, 10000);
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Book an appointment"));
	}

	@Test
	public void deletingADocumentUnsubscribesItsOfficeUnlessItIsAnAppointment() throws Exception {
		String appointment = publish("/news", "edit_appointment.xml", "application/vnd.zalvovo.sam",
				"<sam layout=\"list\"><frame title=\"Details\" layout=\"list\"><actions><delete titleKey=\"Delete\"/></actions>"
				+ "<html title=\"Time\"><![CDATA[<p>Monday 9:00</p>]]></html><html title=\"Place\"><![CDATA[<p>Room 2</p>]]></html></frame></sam>");
		// Gives the new document the title its row shows and the lookup by title needs.
		AppDriver.api("POST", "/sync/1/metadata?id=" + appointment, "application/json", "{\"sbd:title\":\"Appointment\"}");
		MainFragmentActivity main = AppDriver.home(true).get();
		// a document offers its delete action on its row only, not on its screens
		open(main, "Appointment");
		// -1 shows that no Delete entry exists on the document's screen.
		assertEquals(-1, index(options(main), "Delete"));
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		rowAction(main, "Appointment", "Delete");
		accept();
		// A null answer from the metadata query means the server no longer has the document.
		AppDriver.waitFor(() -> AppDriver.api("GET", "/sync/1/metadata?id=" + appointment, null, null) == null, 30000);
		// as a person waits for the sync to end: a sync started during another one is not run
		AppDriver.waitFor(() -> !SyncTask.isActive(), 30000);
		rowAction(main, "Welcome", "Delete");
		accept();
		// The server's private map of unsubscriptions, keyed by user name.
		Map<?, ?> unsubscribed = ReflectionHelpers.getField(server, "unsubscribed");
		AppDriver.waitFor(() -> unsubscribed.containsKey("demo"), 30000);
		// Only Welcome is listed for demo, so deleting the appointment did not unsubscribe it.
		assertEquals(Arrays.asList(WELCOME), new ArrayList<>(((Map<?, ?>) unsubscribed.get("demo")).keySet()));
	}

	@Test
	public void metadataLinkIsKeptOnTheDeviceWithoutAnUpload() throws Exception {
		MainFragmentActivity main = AppDriver.home(true).get();
		open(main, "Welcome");
		assertTrue(follow(page(main), "metadata://?json={\"path\":\"/news/welcome.xml\",\"cstm:seen\":\"yes\"}"));
		assertEquals("yes", StaticMetadataDB.selectByNodeId(main, WELCOME).getMetadataValue("cstm:seen"));
		AppDriver.sync(main);
		// After the sync the server still lacks cstm:seen, as the link was kept on the device.
		assertFalse(new JSONObject(AppDriver.api("GET", "/sync/1/metadata?id=" + WELCOME, null, null)).has("cstm:seen"));
	}

	@Test
	public void changedDocumentUploadsItsCustomFieldsAndPathButNotItsOtherValues() throws Exception {
		MainFragmentActivity main = AppDriver.home(true).get();
		open(main, "Summer fair");
		// Sets a custom field and an sbd field; only the custom one is expected to reach the
		// server.
		follow(page(main), "metadata://?json={\"path\":\"/news/summer-fair.xml\",\"cstm:rating\":\"5\",\"sbd:priority\":\"9\"}");
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		// Archiving moves the document, which changes its path.
		rowAction(main, "Summer fair", "Archive");
		AppDriver.sync(main);
		JSONObject fair = new JSONObject(AppDriver.api("GET", "/sync/1/metadata?id=" + FAIR, null, null));
		assertEquals("/archive/summer-fair.xml", fair.getString("path"));
		assertEquals("5", fair.getString("cstm:rating"));
		// The server keeps its own priority 2 and not the 9 set on the device.
		assertEquals("2", fair.getString("sbd:priority"));
	}

	@Test
	public void pushReturnsToTheHomeTabFirst() throws Exception {
		MainFragmentActivity main = AppDriver.home(true).get();
		tab(main, "Docs").performClick();
		ShadowLooper.idleMainLooper();
		// Docs is the selected tab before the push arrives.
		assertTrue(tab(main, "Docs").isChecked());
		// the app is in the foreground, as the system's task list reports it
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = main.getComponentName();
		// The app's activity is reported as the top of the only running task.
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		// The broadcast carries the app's package as category and the text in the extra "message".
		main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(main.getPackageName()).putExtra("message", "New appointment"));
		ShadowLooper.idleMainLooper();
		Intent service = shadowOf(App.getInstance()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// The started service is built and run by hand, with start id 1.
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		// The push selects the News tab again, within 10000.
		AppDriver.waitFor(() -> tab(main, "News").isChecked(), 10000);
	}

	@Test
	public void tabLabelIsDrawnAtTheBottomCentre() {
		CustomTabButton news = tab(AppDriver.home(false).get(), "News");
		// The variant's own tab button class is used, not the base one.
		assertEquals(com.zalvovo.app.praxis_app.views.navigation.CustomTabButton.class, news.getClass());
		Canvas canvas = new Canvas(Bitmap.createBitmap(news.getWidth(), news.getHeight(), Bitmap.Config.ARGB_8888));
		news.draw(canvas);
		// The first text drawn on the canvas is the label.
		ShadowCanvas.TextHistoryEvent label = shadowOf(canvas).getDrawnTextEvent(0);
		assertEquals("News", label.text);
		assertEquals(news.getWidth() / 2, label.x, 0);
		// The label is centred at half the width, with integer division, and drawn 2 px above the
		// bottom edge.
		assertEquals(news.getHeight() - 2, label.y, 0);
		// a tab narrower than the label and its dots shows the dots
		news.layout(0, 0, 1, news.getHeight());
		news.draw(canvas);
		assertEquals("..", shadowOf(canvas).getDrawnTextEvent(1).text);
	}

	@Test
	public void placeSearchWithoutADataSourceFindsTheDoctorsOfficesNearby() {
		MainFragmentActivity main = AppDriver.home(false).get();
		tab(main, "Places").performClick();
		ShadowLooper.idleMainLooper();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.2085);
		fix.setLongitude(16.3725);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// A GPS fix with 5 m accuracy and the current time, given to the location manager as if
		// the device reported it.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The home screen is the ViewPagerFragment among the fragments of the activity.
		for (Fragment home : main.getSupportFragmentManager().getFragments()) {
			if (home instanceof ViewPagerFragment) {
				// the places within the search radius, as pins on the (stand-in) map
				GoogleMap map = ((ViewPagerFragment) home).getCurrentlyVisibleFragment().getMap();
				// Counts the map's private "markers" map, waiting up to 20000 for five places.
				AppDriver.waitFor(() -> ((Map<?, ?>) ReflectionHelpers.getField(map, "markers")).size() == 5, 20000);
				return;
			}
		}
		// Reached only when no ViewPagerFragment was found.
		throw new AssertionError("no home screen");
	}
}
