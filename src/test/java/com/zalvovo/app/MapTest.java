package com.zalvovo.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.ActionMenuView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.sun.net.httpserver.HttpServer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.fragments.ViewPagerFragment;
import com.zalvovo.app.views.navigation.CustomTabButton;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * D1-D5 and D9: the Office map tab (configured marker, centre, type and icon; routes; map style; traffic), the device's
 * location on the Places map, the route from a long press beside a place on the Nearby map, and the map row of a content
 * list. The maps run on the Google Maps stand-in, whose markers, camera and layers are read back from it.
 */
public class MapTest extends AppTest {

	static final LatLng OFFICE = new LatLng(48.2082, 16.3738);

	private ActivityController<MainFragmentActivity> main;

	@Before
	public void noFixYet() {
		// the app keeps the last fix in a static field
		MasterFragment.setMyCurrentLocation(null);
	}

	/** Taps the tab with the label and returns the page it shows. */
	static MasterFragment tab(FragmentActivity activity, String label) {
		for (CustomTabButton tab : AppDriver.views(activity.getWindow().getDecorView(), CustomTabButton.class)) {
			if (label.equals(ReflectionHelpers.getField(tab, "label"))) {
				tab.performClick();
				ShadowLooper.idleMainLooper();
				return home(activity).getCurrentlyVisibleFragment();
			}
		}
		throw new AssertionError("no tab " + label);
	}

	static ViewPagerFragment home(FragmentActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ViewPagerFragment) {
				return (ViewPagerFragment) fragment;
			}
		}
		throw new AssertionError("no home pager");
	}

	/** The markers on the stand-in map, in the order added. */
	@SuppressWarnings("unchecked")
	static List<Marker> pins(GoogleMap map) {
		return new ArrayList<>(((Map<Marker, ?>) ReflectionHelpers.getField(map, "markers")).keySet());
	}

	static List<LatLng> positions(GoogleMap map) {
		List<LatLng> positions = new ArrayList<>();
		for (Marker pin : pins(map)) {
			positions.add(pin.getPosition());
		}
		return positions;
	}

	/** A tap on the map, dy pixels below the point. */
	static void tap(MapFragment fragment, LatLng at, int dy) {
		press(fragment, at, dy, 50);
	}

	/** A touch on the map, dy pixels below the point, held for the time: from half a second on, a long press. */
	static void press(MapFragment fragment, LatLng at, int dy, long millis) {
		Point point = fragment.getMap().getProjection().toScreenLocation(at);
		touch(fragment.getView(), point.x, point.y + dy, millis);
	}

	/** A touch at x, y of the view, held for the time. */
	static void touch(View view, int x, int y, long millis) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/** The device's GPS reports a fix. */
	static void fix(Activity activity, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}

	/** Selects the action bar or overflow item with the title, as a tap on it does. */
	static void menu(Activity activity, String title) {
		for (ActionMenuView bar : AppDriver.views(activity.getWindow().getDecorView(), ActionMenuView.class)) {
			Menu menu = bar.getMenu();
			for (int i = 0; i < menu.size(); i++) {
				if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
					menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
					ShadowLooper.idleMainLooper();
					return;
				}
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/** Taps the choice with the label in the latest dialog; returns the texts of all its choices. */
	private static List<String> choose(String label) {
		List<String> choices = new ArrayList<>();
		RadioButton chosen = null;
		for (RadioButton button : AppDriver.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RadioButton.class)) {
			choices.add(button.getText() + (button.isChecked() ? " (checked)" : ""));
			chosen = button.getText().toString().equals(label) ? button : chosen;
		}
		chosen.performClick();
		ShadowLooper.idleMainLooper();
		return choices;
	}

	/** Taps the row of a list or grid that shows the text. */
	private static void row(Activity activity, String text) {
		for (AbsListView list : AppDriver.views(activity.getWindow().getDecorView(), AbsListView.class)) {
			for (int i = 0; i < list.getChildCount(); i++) {
				ArrayList<View> found = new ArrayList<>();
				list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
				if (!found.isEmpty()) {
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
					return;
				}
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	private static String text(View view) {
		return view == null ? null : ((TextView) AppDriver.views(view, TextView.class).get(0)).getText().toString();
	}

	@Test
	public void officeMapPlacesItsConfiguredMarkerWithIconAtTheCentreInTheConfiguredType() throws Exception {
		// the marker's icon is a file the first sync brought; the app reads its configuration when it starts
		File icon = new File(SystemInfo.getRootUrl(), "media/8c5253df-c551-46b0-8535-c3ff797347e9.png");
		icon.getParentFile().mkdirs();
		Files.copy(new File("stubs/server/data/store/media", icon.getName()).toPath(), icon.toPath());
		App.getInstance().onCreate();
		main = AppDriver.home(false);

		MapFragment office = (MapFragment) tab(main.get(), "Office");
		GoogleMap map = office.getMap();
		List<Marker> pins = pins(map);
		assertEquals(1, pins.size());
		assertEquals(OFFICE, pins.get(0).getPosition());
		assertEquals("Office", pins.get(0).getTitle());
		assertEquals("Main entrance", pins.get(0).getSnippet());
		Object options = ((Map<?, ?>) ReflectionHelpers.getField(map, "markers")).get(pins.get(0));
		assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(options, "icon"), "bitmap"));
		assertEquals(OFFICE, map.getCameraPosition().target);
		assertEquals(15, map.getCameraPosition().zoom, 0);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
	}

	@Test
	public void deviceLocationCentresAMapWithoutCentreOrMarkers() {
		main = AppDriver.home(false);
		MapFragment places = (MapFragment) tab(main.get(), "Places");
		fix(main.get(), 47.8095, 13.055);
		// the place search runs at the fix too and finds nothing there, so nothing else moves the camera
		AppDriver.waitFor(() -> main.get().getString(R.string.msg_noPlacemarksFound).equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(new LatLng(47.8095, 13.055), places.getMap().getCameraPosition().target);
		assertEquals(15, places.getMap().getCameraPosition().zoom, 0);
		assertEquals(13.055, MasterFragment.getCurrentLocation().getLongitude(), 0);
	}

	@Test
	public void routeActionDrawsTheRouteToTheMarkerInEachTravelMode() throws Exception {
		main = AppDriver.home(false);
		MapFragment office = (MapFragment) tab(main.get(), "Office");
		fix(main.get(), 48.1851, 16.3757);
		List<String> windows = new ArrayList<>();
		for (String mode : Arrays.asList("Driving", "Walking", "Bicycling", "Public transport")) {
			String before = text(office.getView().findViewWithTag("infoWindow"));
			AppDriver.click(main.get(), "Route");
			assertEquals(Arrays.asList("Driving", "Walking", "Bicycling", "Public transport"), choose(mode));
			AppDriver.waitFor(() -> {
				String now = text(office.getView().findViewWithTag("infoWindow"));
				return now != null && !now.equals(before);
			}, 20000);
			windows.add(text(office.getView().findViewWithTag("infoWindow")));
			assertEquals(1, ((List<?>) ReflectionHelpers.getField(office.getMap(), "polylines")).size());
			assertEquals(Arrays.asList(OFFICE), positions(office.getMap()));
		}
		// the stand-in's straight route from the station: 2.6 km, faster by car than by transit, bike or on foot
		assertEquals(Arrays.asList("Distance: 2.6 km\nDuration: 3 mins", "Distance: 2.6 km\nDuration: 31 mins",
				"Distance: 2.6 km\nDuration: 10 mins", "Distance: 2.6 km\nDuration: 5 mins"), windows);
		assertTrue(AppDriver.screen(main.get()).contains("TextView: " + windows.get(3)));

		// the route service answers with a page, not with JSON: its dialog closes and the user is told
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 13);
			exchange.getResponseBody().write("<html></html>".getBytes());
			exchange.close();
		});
		page.start();
		System.setProperty("http.proxyPort", String.valueOf(page.getAddress().getPort()));
		AppDriver.click(main.get(), "Route");
		choose("Walking");
		AppDriver.waitFor(() -> main.get().getString(R.string.msg_noRoute).equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		page.stop(0);
	}

	@Test
	public void longPressNearAPlaceDrawsTheRouteToIt() {
		main = AppDriver.home(false);
		MapFragment nearby = (MapFragment) tab(main.get(), "Nearby");
		// at the station, the places within reach load as pins; a long press beside the pharmacy asks how to get there
		fix(main.get(), 48.1851, 16.3757);
		AppDriver.waitFor(() -> pins(nearby.getMap()).size() == 5, 20000);
		press(nearby, new LatLng(48.2084, 16.372), 0, 1000);
		assertEquals(Arrays.asList("Driving", "Walking", "Bicycling", "Public transport"), choose("Walking"));
		AppDriver.waitFor(() -> AppDriver.screen(main.get()).contains("TextView: Distance: 2.6 km\nDuration: 31 mins"), 20000);
		assertEquals(1, ((List<?>) ReflectionHelpers.getField(nearby.getMap(), "polylines")).size());
	}

	@Test
	public void mapStyleDialogSwitchesTheMapType() {
		main = AppDriver.home(false);
		MapFragment office = (MapFragment) tab(main.get(), "Office");
		menu(main.get(), "Map style");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Hybrid (checked)", "Standard", "Satellite", "Terrain"), choose("Satellite"));
		assertFalse(dialog.isShowing());
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, office.getMap().getMapType());
	}

	@Test
	public void trafficActionTogglesTheTrafficLayer() {
		main = AppDriver.home(false);
		MapFragment office = (MapFragment) tab(main.get(), "Office");
		menu(main.get(), "Traffic");
		assertTrue(ReflectionHelpers.getField(office.getMap(), "trafficEnabled"));
		menu(main.get(), "Traffic");
		assertFalse(ReflectionHelpers.getField(office.getMap(), "trafficEnabled"));
	}

	@Test
	public void mapRowOfAContentListFallsBackToATextRow() {
		// the list inflates the row's map fragment tag with the application's inflater, which has no fragment factory
		main = AppDriver.home(true);
		tab(main.get(), "Docs");
		row(main.get(), "Contacts");
		AppDriver.waitFor(() -> AppDriver.screen(main.get()).contains("TextView: Support"), 10000);
		List<String> rows = AppDriver.screen(main.get());
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("list: 6 rows", "TextView: Office", "TextView: Support",
				"TextView: activity = null,  Can't create map fragment")));
	}
}
