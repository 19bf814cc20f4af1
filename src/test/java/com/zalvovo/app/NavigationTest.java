/*
 * Drives the home activity through tabs, list rows, the Back key, touch drags and menus, then
 * checks what the screen shows through the text lines of AppDriver.screen, such as "tab: Contact
 * (selected)". Each test first stores the activity from AppDriver.home in main, and the private
 * helpers read that field. The static helpers take the activity or menu as a parameter, so other
 * tests can reuse them. Lookups walk the view tree from the decor view and throw AssertionError
 * with the sought text when nothing matches, so a missing tab, row or menu entry fails the test
 * under its own name.
 */
package com.zalvovo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.views.navigation.CustomTabButton;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home screen, tab bar, drill-down, Back, return to home, side drawer and menus (A5-A12). */
public class NavigationTest extends AppTest {

	/**
	 * Set by the first line of every test; screen, tab, row, back, drag, root and web all read it,
	 * so none of them may run before it is set.
	 */
	private MainFragmentActivity main;

	private List<String> screen() {
		return AppDriver.screen(main);
	}

	private void tab(String label) {
		tab(main, label);
	}

	/**
	 * The private field "label" is read by reflection and compared with equals, so the match is
	 * exact and case-sensitive; only the first matching button is clicked.
	 */
	static void tab(Activity activity, String label) {
		for (CustomTabButton button : AppDriver.views(activity.getWindow().getDecorView(), CustomTabButton.class)) {
			if (label.equals(ReflectionHelpers.getField(button, "label"))) {
				button.performClick();
				AppDriver.waitFor(() -> true, 0);
				return;
			}
		}
		throw new AssertionError("no tab " + label);
	}

	/** Taps the row of the list that shows the text. */
	private static boolean tap(AbsListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			ArrayList<View> found = new ArrayList<>();
			// A new list for each row, so a hit belongs to this row's views only.
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				// The adapter position is the first visible position plus the child index; for
				// example child 2 with first visible position 5 clicks position 7.
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				AppDriver.waitFor(() -> true, 0);
				return true;
			}
		}
		return false;
	}

	/** Taps the row of the screen's lists that shows the text. */
	private void row(String text) {
		// Lists are tried in the order the walk returns them, and the first list with a matching
		// row takes the tap.
		for (AbsListView list : AppDriver.views(main.getWindow().getDecorView(), AbsListView.class)) {
			if (tap(list, text)) {
				return;
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private void back() {
		// Activity treats Back as pressed on the up event of a tracked down, so both events are
		// needed for the screen to go back.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.waitFor(() -> true, 0);
	}

	/** A finger put down at x, y and moved by dx. */
	private void drag(float x, float y, float dx) {
		// All events share the down time t, and each move comes 10 ms after the one before, so the
		// gesture takes 110 ms in all.
		long t = SystemClock.uptimeMillis();
		View decor = main.getWindow().getDecorView();
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// The finger moves a tenth of dx per step; with x 100 and dx -150 the moves land at
			// 85, 70 and so on down to -50, which is also where the up event lands.
			decor.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		}
		decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y, 0));
		AppDriver.waitFor(() -> true, 0);
	}

	/** The options menu of the title bar (shown or hidden), overflow and sub-menus included. */
	static Menu menu(Activity activity) {
		return menu(activity.getWindow().getDecorView());
	}

	/**
	 * Depth-first over the view tree; the menu of the first ActionMenuView reached is returned, or
	 * null if there is none. The loop condition tests instanceof, so a view that is not a group
	 * skips the loop.
	 */
	private static Menu menu(View view) {
		if (view instanceof ActionMenuView) {
			return ((ActionMenuView) view).getMenu();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Menu menu = menu(((ViewGroup) view).getChildAt(i));
			if (menu != null) {
				return menu;
			}
		}
		return null;
	}

	/** The text of the dialog shown last. */
	static List<String> dialog() {
		// Reads the text lines of the decor view of the dialog that Robolectric recorded last.
		return AppDriver.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/**
	 * Only this menu's top-level items are searched, so an entry of a sub-menu needs that sub-menu
	 * passed in. String.valueOf turns a null title into "null" instead of throwing.
	 */
	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		throw new AssertionError("no menu entry " + title);
	}

	/** Taps the menu entry with the title, as in the overflow list. */
	static void select(Menu menu, String title) {
		// Runs the item by its id with no flags, as a tap on the item does.
		menu.performIdentifierAction(item(menu, title).getItemId(), 0);
		AppDriver.waitFor(() -> true, 0);
	}

	private ViewPagerFragment root() {
		// The cast holds only while the root fragment is a ViewPagerFragment.
		return (ViewPagerFragment) main.getRootFragment();
	}

	/** The web view of the page shown. */
	private WebView web() {
		// Uses the current fragment, not the root, so after a drill-down the web view comes from
		// the page that was opened; the first WebView of that page is returned.
		MasterFragment shown = ((ViewPagerFragment) main.getCurrentFragment()).getCurrentlyVisibleFragment();
		return AppDriver.views(shown.getView(), WebView.class).get(0);
	}

	@Test
	public void titleBarIsStyledFromAppProperties() {
		main = AppDriver.home(false).get();
		TextView title = (TextView) main.getSupportActionBar().getCustomView().findViewWithTag("title");
		assertEquals("News", title.getText().toString());
		// Opaque white.
		assertEquals(0xffffffff, title.getCurrentTextColor());
		// The expected size is 20 scaled by the screen density, with a tolerance of 0.1; at
		// density 1.5 this is 30 px.
		assertEquals(20 * main.getResources().getDisplayMetrics().density, title.getTextSize(), 0.1);
		View bar = main.findViewById(R.id.action_bar_container);
		// The background of the action bar container is read from its private field mBackground.
		assertEquals(0xff336699, ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
	}

	@Test
	public void tabsSwitchPagesOnTapAndSwipeAndShowUnreadBadges() {
		main = AppDriver.home(true).get();
		CustomTabButton news = AppDriver.views(main.getWindow().getDecorView(), CustomTabButton.class).get(0);
		// The first tab's unread badge counts 2.
		assertEquals(2, news.getBadeCount());

		int[] pager = new int[2];
		root().getViewPager().getLocationInWindow(pager);
		// The drag starts 250 px right of and 100 px below the pager's top-left corner and moves
		// 150 px left, which turns to page 1.
		drag(pager[0] + 250, pager[1] + 100, -150);
		assertEquals(1, root().getViewPager().getCurrentItem());
		assertTrue(screen().toString(), screen().containsAll(Arrays.asList("tab: Docs (selected)", "ItalicTextView: Docs")));

		tab("Office");
		// The tab Office selects pager page 4.
		assertEquals(4, root().getViewPager().getCurrentItem());
		assertTrue(screen().toString(), screen().containsAll(Arrays.asList("tab: Office (selected)", "ItalicTextView: Office")));
	}

	@Test
	public void tappingTheSelectedTabUnwindsItsHistory() {
		main = AppDriver.home(true).get();
		row("Welcome");
		tab("Contact");
		row("Opening hours");
		// The drill-down into Opening hours has replaced Contact's first screen, so its Hotline
		// text is gone.
		assertFalse(screen().toString(), screen().contains("TextView: Hotline"));
		// A second tap on the tab that is already selected returns to that tab's first screen.
		tab("Contact");
		assertTrue(screen().toString(), screen().containsAll(Arrays.asList("tab: Contact (selected)", "TextView: Hotline")));
	}

	@Test
	public void rowsOpenDocumentsFullScreenAndFramesInsideTheirPager() {
		main = AppDriver.home(true).get();
		row("Welcome");
		List<String> document = screen();
		// A document opened from a row shows its own tabs in place of the home tabs, so News is
		// absent.
		assertTrue(document.toString(), document.containsAll(Arrays.asList("tab: Welcome (selected)", "tab: Contact")));
		assertFalse(document.toString(), document.contains("tab: News"));
		tab("Contact");
		row("Opening hours");
		List<String> frame = screen();
		assertTrue(frame.toString(), frame.containsAll(Arrays.asList("web page: (html)", "tab: Contact (selected)", "ItalicTextView: Opening hours")));
	}

	@Test
	public void backGoesThroughWebAndPagerHistoryToThePreviousScreenAndTwiceOnTheFirstTabExits() {
		main = AppDriver.home(true).get();
		tab("Places page");
		WebView web = web();
		// Waits up to 10000 for the page to report its first load.
		AppDriver.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
		String first = shadowOf(web).getLastLoadedUrl();
		String link = first.replace("1.html", "town-hall.html");
		// the web engine records the page, is left to follow the tapped link and records that too
		shadowOf(web).pushEntryToHistory(first);
		// false means the link is not taken over, so the web view loads it itself and it is pushed
		// to history as such.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
		shadowOf(web).pushEntryToHistory(link);
		back();
		// The first Back steps back in the web history and keeps the tab selected.
		assertEquals(first, web.getOriginalUrl());
		assertTrue(screen().contains("tab: Places page (selected)"));

		tab("News");
		row("Welcome");
		tab("Contact");
		row("Opening hours");
		back();
		assertTrue(screen().toString(), screen().containsAll(Arrays.asList("tab: Contact (selected)", "TextView: Hotline")));
		tab("Welcome");
		back();
		assertTrue(screen().toString(), screen().containsAll(Arrays.asList("tab: News (selected)", "ItalicTextView: Summer fair")));

		back();
		// On the first tab, the first Back only shows the toast asking for a second one.
		assertEquals(main.getString(R.string.msg_doubletaptoexit), ShadowToast.getTextOfLatestToast());
		SecurityManager system = System.getSecurityManager();
		// checkExit throws, so System.exit ends in an exception the test can catch. The empty
		// checkPermission lets every other check pass, including the reset of the manager in
		// finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission permission) {
			}
		});
		try {
			back();
			throw new AssertionError("the second Back did not exit");
		} catch (SecurityException e) {
			// The message carries the exit status, so "exit 0" shows that the app exited with
			// status 0.
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The previous manager is restored even when the assertion fails, so later tests can
			// exit the JVM as usual.
			System.setSecurityManager(system);
		}
	}

	@Test
	public void homeLinkAndHomeItemReturnToTheFirstTab() {
		main = AppDriver.home(true).get();
		row("Welcome");
		tab("Contact");
		row("Opening hours");
		WebView web = web();
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "home://"));
		AppDriver.waitFor(() -> screen().contains("tab: News (selected)"), 5000);
		// With no Contact tab left, the document screen has closed rather than merely switched
		// tabs.
		assertFalse(screen().toString(), screen().contains("tab: Contact"));

		tab("Docs");
		row("User guide");
		// android.R.id.home is the id of the title bar's home button.
		main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppDriver.waitFor(() -> true, 0);
		assertTrue(screen().toString(), screen().containsAll(Arrays.asList("tab: News (selected)", "ItalicTextView: Summer fair")));
	}

	@Test
	public void sideDrawerListsTheSideActionsAndRunsTheTappedOneOnTheVisibleScreen() {
		main = AppDriver.home(true).get();
		DrawerLayout drawer = AppDriver.views(main.getWindow().getDecorView(), DrawerLayout.class).get(0);
		int[] at = new int[2];
		drawer.getLocationInWindow(at);
		// The drag starts 2 px from the left edge of the window and moves 280 px right, an edge
		// swipe that opens the drawer.
		drag(2, at[1] + 100, 280);
		assertTrue(drawer.isDrawerVisible(Gravity.LEFT));
		// The drawer's second child is the side list.
		ListView side = (ListView) drawer.getChildAt(1);
		assertTrue(screen().toString(), screen().containsAll(Arrays.asList("TextView: Sync", "TextView: Refresh", "TextView: Logout")));
		assertTrue(tap(side, "Logout"));
		// Logout from the drawer asks for confirmation first, through a dialog.
		assertTrue(dialog().contains("TextView: " + main.getString(R.string.msg_logoutConfirmation)));
	}

	@Test
	public void optionsMenuAndActionBarRunTheFramesActions() {
		main = AppDriver.home(false).get();
		// Clicks every action bar item whose text is Sync.
		for (ActionMenuItemView item : AppDriver.views(main.getWindow().getDecorView(), ActionMenuItemView.class)) {
			if ("Sync".equals(item.getText().toString())) {
				item.performClick();
			}
		}
		// The sync may take a while, so the test waits up to 60000 for the home list's row.
		AppDriver.waitFor(() -> screen().contains("ItalicTextView: Summer fair"), 60000);

		// Sync here is a tab label, not the menu entry tapped above.
		tab("Sync");
		Menu menu = menu(main);
		select(menu, "Logout");
		assertTrue(dialog().contains("TextView: " + main.getString(R.string.msg_logoutConfirmation)));
		// The dialog is dismissed so that the later screen checks see the page and not the dialog.
		ShadowDialog.getLatestDialog().dismiss();
		select(menu, "More");
		// About lies in the sub-menu of More, which item searches only when it is passed that
		// sub-menu.
		select(item(menu, "More").getSubMenu(), "About");
		assertTrue(screen().toString(), screen().containsAll(Arrays.asList("web page: (html)", "ItalicTextView: About")));
		// About opens as a screen of its own, without the Sync tab bar.
		assertFalse(screen().toString(), screen().contains("tab: Sync (selected)"));
	}

	@Test
	public void longPressOnADocumentRowOffersTheFoldersDocumentActions() {
		main = AppDriver.home(true).get();
		AbsListView list = AppDriver.views(main.getWindow().getDecorView(), AbsListView.class).get(0);
		// performLongClick returns true only when the long press was handled.
		assertTrue(list.getChildAt(0).performLongClick());
		AppDriver.waitFor(() -> true, 0);
		assertTrue(dialog().toString(), dialog().containsAll(Arrays.asList("TextView: Delete", "TextView: Archive", "TextView: Move to docs")));
		// The tap goes to the list of the latest AlertDialog, and Delete asks for confirmation in
		// turn.
		assertTrue(tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Delete"));
		assertTrue(dialog().contains("TextView: " + main.getString(R.string.msg_deleteConfirmation)));
	}
}
