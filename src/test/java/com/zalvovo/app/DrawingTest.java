/*
 * Tests the signature pad on the Sign tab. Each test first calls open, which sets main and pad;
 * draw and menu depend on both. Strokes are made by sending touch events to the activity.
 * menu(null) only reads the visible toolbar titles, while a title also selects that item, which is
 * how Save and Clear are run.
 */
package com.zalvovo.app;

import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.views.DrawingView;
import com.zalvovo.app.views.navigation.CustomTabButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The signature pad of the Sign tab (E3) and its actions saveImage (E4) and clearImage (E5). */
public class DrawingTest extends AppTest {

	private MainFragmentActivity main;
	private DrawingView pad;

	/** Opens the Sign tab. */
	private void open(boolean synced) {
		main = AppDriver.home(synced).get();
		// Tabs are matched by their private label field, read by reflection, not by their
		// displayed text; each match is clicked.
		for (CustomTabButton button : AppDriver.views(main.getWindow().getDecorView(), CustomTabButton.class)) {
			if ("Sign".equals(ReflectionHelpers.getField(button, "label"))) {
				button.performClick();
			}
		}
		// Runs the queued main-thread work so the Sign page exists before its DrawingView is
		// looked up; without this, get(0) may find no pad.
		ShadowLooper.idleMainLooper();
		pad = AppDriver.views(main.getWindow().getDecorView(), DrawingView.class).get(0);
	}

	/** Draws a stroke across the pad with a finger. */
	private void draw() {
		int[] at = new int[2];
		pad.getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		// Five events make one stroke. For i from 0 to 4, x is at[0]+40, +100, +160, +220, +280, y
		// runs from at[1]+150 to +170, and event times run from down to down+200 ms.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Coordinates are window-relative because the events go to the activity, so the pad's
			// window offset from getLocationInWindow is added.
			main.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * i, actions[i], at[0] + 40 + 60 * i, at[1] + 150 + 5 * i, 0));
		}
		ShadowLooper.idleMainLooper();
	}

	/** The titles of the visible items of the title bar's menu; selects the one with the given title. */
	private List<String> menu(String select) {
		List<String> titles = new ArrayList<>();
		Menu menu = AppDriver.views(main.getWindow().getDecorView(), Toolbar.class).get(0).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Hidden items are neither listed nor selectable, so a title missing from the result
			// means that action is not offered.
			if (item.isVisible()) {
				titles.add(item.getTitle().toString());
				if (item.getTitle().toString().equals(select)) {
					menu.performIdentifierAction(item.getItemId(), 0);
					ShadowLooper.idleMainLooper();
				}
			}
		}
		return titles;
	}

	@Test
	public void strokesInTheConfiguredColourAndWidthWithoutSwipingTabs() {
		open(false);
		assertTrue(pad.isEmpty());
		// Passing null selects nothing, because equals(null) is false; Save must be hidden while
		// the pad is empty.
		assertFalse(menu(null).contains("Save"));
		draw();
		assertFalse(pad.isEmpty());
		Paint paint = ReflectionHelpers.getField(pad, "paint");
		assertEquals(0xff336699, paint.getColor());
		// The stroke width is 4 scaled by App.densitised, compared within 0.01.
		assertEquals(App.densitised(4f), paint.getStrokeWidth(), 0.01);
		assertTrue(AppDriver.screen(main).contains("tab: Sign (selected)"));
		assertEquals(Arrays.asList("Save", "Clear"), menu(null));
	}

	@Test
	public void saveImageCreatesTheConfiguredFileUnderTheImageFolder() {
		open(true);
		draw();
		File file = new File(SystemInfo.getImageRootUrl(), "signature.jpg");
		// The file must be absent before the save, so its presence afterwards shows the save
		// created it.
		assertFalse(file.exists());
		menu("Save");
		assertTrue(file.exists());
		// Saving keeps the drawing on the pad.
		assertFalse(pad.isEmpty());
	}

	@Test
	public void clearImageErasesThePad() {
		open(false);
		draw();
		menu("Clear");
		assertTrue(pad.isEmpty());
		// Once the pad is empty, Clear is hidden again.
		assertFalse(menu(null).contains("Clear"));
	}
}
