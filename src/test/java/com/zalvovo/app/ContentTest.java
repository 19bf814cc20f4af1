package com.zalvovo.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.utils.FileUtils;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrameFactory.FrameType;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.Subtitle;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.views.BadgeImageView;
import com.zalvovo.app.views.navigation.CustomTabButton;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Content screens (C1-C10): folders as list and grid, documents, frame lists, nested tabs, video, search, badges. */
public class ContentTest extends AppTest {

	private ActivityController<MainFragmentActivity> main;

	/** Where the sync stores the video of the /videos document. */
	private static String video() {
		// The fixed location under the root folder where the sync is expected to store the video
		// of the /videos document; restart registers this same path with the media player shadow.
		return SystemInfo.getRootUrl() + "/video/c32d7fec-82c2-4cc0-91e0-07aa681897eb.mp4";
	}

	/** Parsed documents are cached in a static map, which a new process starts without. */
	private static void freshProcess() {
		ReflectionHelpers.setStaticField(ContentProvider.class, "metadataContentMap", new ConcurrentHashMap<>());
	}

	/** The next start of the app: the configuration is read again, with the documents already stored. */
	private void restart() {
		// The cache goes first, so that documents are parsed again from the stored files rather
		// than reused from the previous launch.
		freshProcess();
		// the device can play the video the sync stored
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		App.getInstance().onCreate();
		WebUtil.HOST = "127.0.0.1:" + server.port();
		WebUtil.uninit();
		main = AppDriver.launch();
		// Settling lets the launched activity finish its first layout and pages before the test
		// reads the screen.
		settle();
	}

	/** Runs the main looper for a second of device time, and the frames that scroll the pagers. */
	private void settle() {
		// 50 steps of 20 ms give one second of device time; computeScroll moves every pager along
		// its scroll each step, so a page change ends within that second.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (ViewPager pager : AppDriver.views(main.get().getWindow().getDecorView(), ViewPager.class)) {
				pager.computeScroll();
			}
		}
	}

	private List<String> screen() {
		return AppDriver.screen(main.get());
	}

	private <T> List<T> shown(Class<T> type) {
		List<T> shown = new ArrayList<>();
		for (T view : AppDriver.views(main.get().getWindow().getDecorView(), type)) {
			// Only views with a visible rect on screen count, which drops the views of pager pages
			// that are not shown.
			if (((View) view).getGlobalVisibleRect(new Rect())) {
				shown.add(view);
			}
		}
		return shown;
	}

	private CustomTabButton tabButton(String label) {
		// the tab bars scroll: a tab is reached even when scrolled out of sight
		for (CustomTabButton tab : AppDriver.views(main.get().getWindow().getDecorView(), CustomTabButton.class)) {
			if (label.equals(ReflectionHelpers.getField(tab, "label"))) {
				return tab;
			}
		}
		// Every tab is searched whether scrolled into sight or not; a label that no tab carries
		// fails the test at once.
		throw new AssertionError("no tab " + label);
	}

	private void tab(String label) {
		tabButton(label).performClick();
		settle();
	}

	/** Taps the row of a shown list or grid that shows the text. */
	private void tapRow(String text) {
		// The first shown list or grid holding a view with the text wins, and the first matching
		// view within it is taken.
		for (AbsListView list : shown(AbsListView.class)) {
			ArrayList<View> found = new ArrayList<>();
			list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				View row = found.get(0);
				// Walks up from the matched text to the list's direct child, since
				// getPositionForView and performItemClick work on rows, not on their inner views.
				while (row.getParent() != list) {
					row = (View) row.getParent();
				}
				int position = list.getPositionForView(row);
				// Clicking by position reaches the list's item click listener the way a tap on the
				// row would.
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private void back() {
		main.get().onBackPressed();
		settle();
	}

	private List<BadgeImageView> rowIcons() {
		// The badged icons of the first shown ListView's rows, in row order.
		return AppDriver.views(shown(ListView.class).get(0), BadgeImageView.class);
	}

	private static int badge(BadgeImageView row) {
		// The count is read from the view's badgeCount field through reflection.
		return ReflectionHelpers.getField(row, "badgeCount");
	}

	private static void assertShows(List<String> screen, String... lines) {
		assertTrue(screen.toString(), screen.containsAll(Arrays.asList(lines)));
	}

	@Test
	public void folderListsItsDocumentsByTitleWithBadgesOrItsEmptyText() {
		main = AppDriver.home(false);
		// The empty-list text is built from the app's own string, so the line matches the one
		// AppDriver.screen writes for a TextView.
		String emptyText = "TextView: " + main.get().getString(R.string.lbl_emptyListview);
		assertShows(screen(), emptyText, "tab: News (selected)");

		AppDriver.sync(main.get());
		settle();
		List<String> news = screen();
		// orderBy="titleAscending"; by the default order (priority) Welcome would come first
		assertEquals(Arrays.asList("list: 2 rows", "ItalicTextView: Summer fair", "ItalicTextView: Saturday, 10:00 to 18:00",
				"ItalicTextView: Museum square", "ItalicTextView: Welcome", "ItalicTextView: Getting started with the app"), news.subList(0, 6));
		assertFalse(news.contains(emptyText));
		// Row 0 is Summer fair with 2 unread and an icon image, row 1 is Welcome with none.
		List<BadgeImageView> icons = rowIcons();
		assertEquals(2, badge(icons.get(0)));
		assertEquals(0, badge(icons.get(1)));
		assertNotNull(icons.get(0).getDrawable());
	}

	@Test
	public void hierarchicalFolderBrowsesItsDirectories() {
		main = AppDriver.home(true);
		tab("Library");
		List<String> folders = screen();
		assertShows(folders, "tab: Folders (selected)", "ItalicTextView: /docs", "ItalicTextView: /news");
		// directories keep the configured order
		assertTrue(folders.indexOf("ItalicTextView: /news") < folders.indexOf("ItalicTextView: /docs"));

		// Opening /news lists its documents but not Contacts, which belongs to another folder.
		tapRow("/news");
		settle();
		List<String> news = screen();
		assertShows(news, "ItalicTextView: /news", "ItalicTextView: Summer fair", "ItalicTextView: Welcome");
		assertFalse(news.contains("ItalicTextView: Contacts"));
	}

	@Test
	public void folderWithOneDocumentOpensItAndItsVideoPlaysWithControls() throws Exception {
		main = AppDriver.home(true);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer created from here on is recorded, so the one the screen opens while
		// building the video view can be checked after the restart.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The restart starts the app on the files the sync stored, with the video registered as
		// playable.
		restart();
		tab("Library");
		// the tab is the folder's single document, a video
		tab("Introduction");
		// the player the screen opens on the file to build it is released
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		assertTrue(shown(ListView.class).isEmpty());
		List<VideoView> videos = AppDriver.views(main.get().getWindow().getDecorView(), VideoView.class);
		assertEquals(1, videos.size());
		VideoView view = videos.get(0);
		assertEquals(video(), shadowOf(view).getVideoPath());
		assertTrue(new File(video()).length() > 0);

		// the device has prepared the file
		MediaPlayer player = new MediaPlayer();
		player.setDataSource(video());
		player.prepare();
		shadowOf(view).getOnPreparedListener().onPrepared(player);
		// Once the player reports it is prepared, the view plays and gets a media controller.
		assertTrue(view.isPlaying());
		assertNotNull(ReflectionHelpers.getField(view, "mMediaController"));

		tab("Search");
		// Leaving for another tab stops the video and takes its view out of the layout.
		assertFalse(view.isPlaying());
		assertNull(view.getParent());
		// the cover left in the video's place (here without a frame) is recycled and taken off when the screen closes
		ImageView cover = null;
		for (ImageView image : AppDriver.views(main.get().getWindow().getDecorView(), ImageView.class)) {
			// Keeps the last ImageView in tree order whose background is a bitmap, which is taken
			// to be the cover left in the video's place.
			cover = image.getBackground() instanceof BitmapDrawable ? image : cover;
		}
		// back on the video, it is shown again
		tab("Introduction");
		assertEquals(Arrays.asList(view), shown(VideoView.class));
		// Pausing, stopping and destroying the activity must remove the cover's background, as the
		// comment above states.
		main.pause().stop().destroy();
		assertNull(cover.getBackground());
	}

	@Test
	public void docsFolderShowsItsDocumentsAsAGridEvenWithoutAnIcon() {
		main = AppDriver.home(true);
		// the Contacts icon is not stored (yet): its download ends after the sync, then it is taken away
		File icon = new File(SystemInfo.getImageRootUrl(), "b1846536-3a8c-45f3-ba79-7f8a78bb3257.png");
		// The icon's download ends only after the sync, so the test waits up to 20 s for it before
		// deleting it to leave the icon missing.
		AppDriver.waitFor(icon::isFile, 20000);
		assertTrue(icon.delete());
		restart();
		tab("Docs");
		List<String> docs = screen();
		// The grid's item count line comes just before its rows, so the two lines after it are the
		// grid's titles in their order.
		int grid = docs.indexOf("list: 2 rows");
		assertEquals(Arrays.asList("ItalicTextView: Contacts", "ItalicTextView: User guide"), docs.subList(grid + 1, grid + 3));
		assertEquals(1, shown(GridView.class).size());
	}

	@Test
	public void tappedDocumentIsParsedBehindALoadingDialogAndShownFullScreen() {
		main = AppDriver.home(true);
		tab("Docs");
		// listed documents are parsed in the background; one not parsed yet is parsed on the tap
		freshProcess();
		Dialog before = ShadowDialog.getLatestDialog();
		tapRow("Contacts");
		AppDriver.waitFor(() -> screen().contains("TextView: Support"), 20000);
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog must be a new progress dialog, opened by the tap and dismissed once
		// the document shows.
		assertTrue(loading != before && loading instanceof ProgressDialog);
		assertEquals(main.get().getString(R.string.msg_loading), shadowOf((ProgressDialog) loading).getMessage());
		assertTrue(shadowOf(loading).hasBeenDismissed());
		settle();
		List<String> contacts = screen();
		assertShows(contacts, "ItalicTextView: Contacts", "list: 6 rows", "TextView: Office", "TextView: Support");
		// The document opens full screen, so the Docs tab no longer shows as selected.
		assertFalse(contacts.contains("tab: Docs (selected)"));
		// asked again, the parsed document is handed over once
		int[] handed = { 0 };
		// The same stored metadata is parsed again with a callback that counts each call.
		ContentProvider.parseMetadata(StaticMetadataDB.selectByFilePath(main.get(), "/docs/contacts.xml"), null, (content, metadata, context) -> handed[0]++);
		CountDownLatch ended = new CountDownLatch(1);
		// A task on SERIAL_EXECUTOR runs only after the tasks queued before it, so when the latch
		// reaches zero the parse task has ended; idling the main looper then runs the callback if
		// it was posted there.
		AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
		AppDriver.waitFor(() -> ended.getCount() == 0, 10000);
		ShadowLooper.idleMainLooper();
		assertEquals(1, handed[0]);

		back();
		// Back closes the full-screen document and returns to the Docs grid.
		assertShows(screen(), "tab: Docs (selected)", "ItalicTextView: User guide");
	}

	@Test
	public void frameListPinsHeaderAndFooterAndShowsHtmlInline() {
		main = AppDriver.home(true);
		tab("Docs");
		tapRow("User guide");
		// The frame list shows once its html frames load; up to 20 s are allowed for the parse.
		AppDriver.waitFor(() -> screen().contains("web page: (html)"), 20000);
		settle();
		ListView list = shown(ListView.class).get(0);
		// One header and one footer: they are pinned to the list rather than scrolling with its
		// rows.
		assertEquals(2, list.getHeaderViewsCount() + list.getFooterViewsCount());
		// The six lines in tree order: the count, the header title, html, a button row, html
		// again, and the Screenshot row.
		assertEquals(Arrays.asList("list: 6 rows", "ItalicTextView: Version 1.0", "web page: (html)", "TextView: Synchronise now",
				"web page: (html)", "ItalicTextView: Screenshot"), screen().subList(0, 6));
	}

	@Test
	public void mediaItemIsAPlainRowThatOpensNothing() {
		main = AppDriver.home(true);
		tab("Docs");
		tapRow("User guide");
		AppDriver.waitFor(() -> screen().contains("web page: (html)"), 20000);
		settle();
		tapRow("Screenshot");
		settle();
		assertShows(screen(), "ItalicTextView: User guide", "ItalicTextView: Screenshot");
		// Tapping the media row starts no activity and leaves the same document on screen.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	@Test
	public void documentWithTabsShowsThemAsNestedTabs() {
		main = AppDriver.home(true);
		tapRow("Welcome");
		AppDriver.waitFor(() -> screen().contains("tab: Contact"), 20000);
		assertShows(screen(), "tab: Welcome (selected)", "tab: Contact", "web page: (html)");
		// The document's own tabs replace the top-level selection, so News no longer shows as
		// selected.
		assertFalse(screen().contains("tab: News (selected)"));

		tab("Contact");
		assertShows(screen(), "tab: Contact (selected)", "list: 3 rows", "TextView: Hotline", "TextView: Text us");
		back();
		// Back leaves the nested tabs and returns to the News list.
		assertShows(screen(), "tab: News (selected)", "ItalicTextView: Summer fair");
	}

	@Test
	public void samTabShowsItsStoredDocumentOrNoContent() {
		main = AppDriver.home(false);
		tab("Library");
		tab("Start");
		// Before any sync the tab has no stored document to show.
		assertShows(screen(), "ItalicTextView: No content");

		AppDriver.sync(main.get());
		// The restart makes the tab read the document the sync has just stored.
		restart();
		tab("Library");
		tab("Start");
		List<String> start = screen();
		assertShows(start, "tab: Start (selected)", "tab: Welcome (selected)", "tab: Contact", "web page: (html)");
		assertFalse(start.contains("ItalicTextView: No content"));
	}

	@Test
	public void folderAsTabsLeavesOutADocumentItCannotRead() throws Exception {
		// the News folder shows a tab for each document; the device's copy of Welcome is damaged
		PraxisAppTest.configure(server, "emptyText=\"lbl_emptyListview\">", "emptyText=\"lbl_emptyListview\" layout=\"tabs\">");
		main = AppDriver.home(true);
		// After the sync the device's copy of Welcome is overwritten with bytes that are not a
		// document; restart drops the parsed copy, so the damaged file is read.
		FileUtils.saveFile(new File(SystemInfo.getRootUrl(), "news/welcome.xml"), "not a document".getBytes());
		restart();
		assertShows(screen(), "tab: Summer fair (selected)", "tab: News (selected)");
		assertFalse(screen().contains("tab: Welcome"));
	}

	@Test
	public void listSearchScreenShowsAnEmptyList() {
		main = AppDriver.home(true);
		tab("Library");
		tab("Search");
		assertShows(screen(), "tab: Search (selected)", "TextView: " + main.get().getString(R.string.lbl_emptyListview));
	}

	@Test
	public void unreadBadgesFollowWhatAPageMarksRead() {
		main = AppDriver.home(true);
		// getBadeCount is the tab button's own accessor; News starts with the same 2 unread as its
		// first row.
		assertEquals(2, tabButton("News").getBadeCount());
		assertEquals(2, badge(rowIcons().get(0)));
		tapRow("Summer fair");
		AppDriver.waitFor(() -> screen().contains("tab: Programme (selected)"), 20000);
		assertEquals(2, tabButton("Programme").getBadeCount());

		// the programme page's "mark read" link
		WebView page = AppDriver.views(main.get().getWindow().getDecorView(), WebView.class).get(0);
		// The link is handed to the page's WebViewClient, which must take it over by returning
		// true; it marks one programme item read.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "zalvovo:?script=updateUnread&targetId=prog-1"));
		settle();
		// The Programme tab's count drops from 2 to 1 after the settle.
		assertEquals(1, tabButton("Programme").getBadeCount());

		back();
		// Going back, the lower count also shows on the News tab and on the Summer fair row.
		assertEquals(1, tabButton("News").getBadeCount());
		assertEquals(1, badge(rowIcons().get(0)));
	}

	/** What documents are read into: frame tags in any device language, a row's subtitles, documents told apart by file and path. */
	@Test
	public void documentPartsHoldOnPlainInput() {
		Locale device = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			// Tags are matched without the device's casing rules, so video must still map to VIDEO
			// under the Turkish locale.
			assertEquals(FrameType.VIDEO, FrameType.getType("video"));
		} finally {
			Locale.setDefault(device);
		}
		XmlElement subtitle = new XmlElement(0, "subtitle");
		subtitle.pcData = "Saturday";
		Frame row = new Frame(null, null);
		row.subtitles = new ArrayList<>(Arrays.asList(new Subtitle(subtitle)));
		// A frame's subtitles come back as an array holding each subtitle's text.
		assertArrayEquals(new String[] { "Saturday" }, row.getSubtitlesAsArray());

		Metadata a = new Metadata("a"), b = new Metadata("b");
		// Metadata with different names and no file data differ.
		assertFalse(a.equals(b));
		a.filename = b.filename = "fair.xml";
		a.setMetadataValue(Metadata.Item.FILE_PATH, "/news/fair.xml");
		b.setMetadataValue(Metadata.Item.FILE_PATH, "/news/fair.xml");
		// With the same filename and file path the two are equal and share a hash code, although
		// their names differ.
		assertTrue(a.equals(b) && a.hashCode() == b.hashCode());
	}
}
