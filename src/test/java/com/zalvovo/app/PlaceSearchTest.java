package com.zalvovo.app;

import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.fragments.MapFragment;
import com.zalvovo.app.fragments.MapListViewPagerFragment;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.initialisation.PropertyParser;
import com.zalvovo.app.initialisation.kml.Kml;
import com.zalvovo.app.map.kml.Coordinates;
import com.zalvovo.app.map.kml.KmlHandler;
import com.zalvovo.app.utils.StreamUtils;
import com.zalvovo.app.utils.UrlUtils;
import com.zalvovo.app.utils.web.WebUtil;
import com.zalvovo.app.zalvovo_app.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * D6-D8: the Places tab (location search with table and search): places from the server stand-in's KML as clustered
 * pins and list rows, the preset query action, and the place details behind a pin.
 */
public class PlaceSearchTest extends AppTest {

	private static final LatLng TOWN_HALL = new LatLng(48.2108, 16.3572), LIBRARY = new LatLng(48.2045, 16.338),
			PHARMACY = new LatLng(48.2085, 16.3721), CLINIC = new LatLng(48.217, 16.3901), STATION = new LatLng(48.1851, 16.3757),
			HEALTH_CENTRE = new LatLng(48.26, 16.3);

	private ActivityController<MainFragmentActivity> main;
	private MapFragment map;

	@Before
	public void noFixYet() {
		MasterFragment.setMyCurrentLocation(null);
	}

	/** The Places tab with the places near the device's fix in the city centre. */
	private void placesNearby() {
		main = AppDriver.home(false);
		map = (MapFragment) MapTest.tab(main.get(), "Places");
		MapTest.fix(main.get(), 48.2085, 16.3725);
		AppDriver.waitFor(() -> MapTest.pins(map.getMap()).size() == 5, 20000);
	}

	/** A tap on the middle of a view over the map. */
	private void tap(View view) {
		int[] at = new int[2], origin = new int[2];
		view.getLocationInWindow(at);
		map.getView().getLocationInWindow(origin);
		MapTest.touch(map.getView(), at[0] - origin[0] + view.getWidth() / 2, at[1] - origin[1] + view.getHeight() / 2, 50);
	}

	private void search(String text) {
		for (EditText field : AppDriver.views(main.get().getWindow().getDecorView(), EditText.class)) {
			if (main.get().getString(R.string.lbl_doctorsOfficesSearch).equals(String.valueOf(field.getHint()))) {
				field.setText(text);
				field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
				return;
			}
		}
		throw new AssertionError("no search field");
	}

	@Test
	public void searchShowsPlacesAsPinsAndListRowsAndSaysWhenNothingMatches() {
		placesNearby();
		assertEquals(new HashSet<>(Arrays.asList(TOWN_HALL, LIBRARY, PHARMACY, CLINIC, STATION)), new HashSet<>(MapTest.positions(map.getMap())));

		MapListViewPagerFragment pager = (MapListViewPagerFragment) MapTest.home(main.get()).getCurrentFragment();
		AppDriver.click(main.get(), "List");
		ShadowLooper.idleMainLooper();
		assertEquals(1, pager.getCurrentPosition());
		// the list page, off screen here as the pager does not animate without drawing: a row for each place
		AbsListView list = AppDriver.views(pager.getFragments().get(1).getView(), AbsListView.class).get(0);
		assertEquals(5, list.getCount());
		List<String> rows = new ArrayList<>();
		for (TextView row : AppDriver.views(list, TextView.class)) {
			rows.add(row.getText().toString());
		}
		assertEquals(Arrays.asList("Town Hall", "Town hall square 1", "Mon-Fri 8-15", "Central Library"), rows.subList(0, 4));
		assertTrue(AppDriver.screen(main.get()).contains("ActionMenuItemView: Map"));
		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
		assertEquals(0, pager.getCurrentPosition());

		search("square");
		AppDriver.waitFor(() -> MapTest.pins(map.getMap()).size() == 3, 20000);
		assertEquals(new HashSet<>(Arrays.asList(TOWN_HALL, PHARMACY, STATION)), new HashSet<>(MapTest.positions(map.getMap())));

		search("zzz");
		AppDriver.waitFor(() -> main.get().getString(R.string.msg_noPlacemarksFound).equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(3, MapTest.pins(map.getMap()).size());
		// the search URL given no parameters stays as it is
		assertEquals("http://127.0.0.1/places.kml", UrlUtils.addKeyValueParameter("http://127.0.0.1/places.kml"));

		// "platform" holds "lat": the station nearby matches, the airport's platform far away does not
		search("platform");
		AppDriver.waitFor(() -> MapTest.positions(map.getMap()).equals(Arrays.asList(STATION)), 20000);
	}

	@Test
	public void longPressOnTheDevicesLatitudeSearchesThere() {
		placesNearby();
		// a long press west of the device, on its latitude: the places within reach of that point
		LatLng west = new LatLng(48.2085, 16.30);
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(west, 15));
		MapTest.press(map, west, 0, 1000);
		AppDriver.waitFor(() -> new HashSet<>(MapTest.positions(map.getMap())).equals(new HashSet<>(Arrays.asList(TOWN_HALL, LIBRARY))), 20000);
	}

	@Test
	public void screenMadeAgainGetsASearchFieldOfItsOwn() {
		placesNearby();
		SearchView first = AppDriver.views(main.get().getWindow().getDecorView(), SearchView.class).get(0);
		// the screen is closed and made again, as on a rotation
		main.pause().stop().destroy();
		placesNearby();
		SearchView again = AppDriver.views(main.get().getWindow().getDecorView(), SearchView.class).get(0);
		assertNotSame(first, again);
		assertSame(main.get().getSupportActionBar().getThemedContext(), again.getContext());
	}

	@Test
	public void presetQueryActionSearchesAtItsCentre() {
		main = AppDriver.home(false);
		map = (MapFragment) MapTest.tab(main.get(), "Places");
		MapTest.menu(main.get(), "Airport clinic");
		AppDriver.waitFor(() -> MapTest.pins(map.getMap()).size() == 1, 20000);
		assertEquals(Arrays.asList(new LatLng(48.1103, 16.5697)), MapTest.positions(map.getMap()));
	}

	@Test
	public void pinBubbleOpensThePlacePageAndAClusterZoomsIn() {
		placesNearby();
		// a tap on the pin opens its bubble above it; a tap on the bubble opens the place page
		MapTest.tap(map, PHARMACY, -App.densitised(10));
		MapTest.tap(map, PHARMACY, -App.densitised(50));
		String page = "web page: http://" + WebUtil.getValue(WebUtil.Item.HOST) + "/repository/service/places/city-pharmacy.html?alf_ticket=";
		AppDriver.waitFor(() -> AppDriver.screen(main.get()).stream().anyMatch(line -> line.startsWith(page)), 10000);
		assertTrue(AppDriver.screen(main.get()).contains("ItalicTextView: City Pharmacy"));

		main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// pinched out, the five places form one cluster; a tap on it zooms in
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(map.getMap().getCameraPosition().target, 10));
		AppDriver.waitFor(() -> MapTest.pins(map.getMap()).size() == 1, 10000);
		MapTest.tap(map, MapTest.pins(map.getMap()).get(0).getPosition(), -App.densitised(10));
		assertEquals(11, map.getMap().getCameraPosition().zoom, 0);
	}

	@Test
	public void placesInOneBuildingFanOutInACircleAndOpenFromTheirBubble() {
		placesNearby();
		// panned to the health centre out of town, a long press searches there: its five practices form one cluster
		map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(HEALTH_CENTRE, 15));
		MapTest.press(map, HEALTH_CENTRE, 0, 1000);
		AppDriver.waitFor(() -> MapTest.positions(map.getMap()).equals(Arrays.asList(HEALTH_CENTRE)), 20000);
		MapTest.tap(map, HEALTH_CENTRE, -App.densitised(10));
		// a tap on the cluster puts a pin for each around it; a tap on a pin opens its bubble, a tap on that its own
		// place page, and the circle closes
		List<ImageView> circle = AppDriver.views(map.getView(), ImageView.class);
		assertEquals(5, circle.size());
		tap(circle.get(2));
		assertTrue(AppDriver.screen(main.get()).contains("TextView: Paediatric Practice"));
		tap(map.getView().findViewById(R.id.title));
		String page = "web page: http://" + WebUtil.getValue(WebUtil.Item.HOST) + "/repository/service/places/health-centre-paediatrics.html?alf_ticket=";
		AppDriver.waitFor(() -> AppDriver.screen(main.get()).stream().anyMatch(line -> line.startsWith(page)), 10000);
		assertEquals(0, AppDriver.views(map.getView(), ImageView.class).size());
	}

	@Test
	public void placesKmlKeepsPlacesWithoutAPointAndCoordinatesReadInParts() throws Exception {
		Kml kml = new Kml(PropertyParser.readStream(StreamUtils.convertStringToStream("<kml><Document><Placemark><name>Town Hall</name>"
				+ "<Point><coordinates>16.3572,48.2108,0</coordinates></Point></Placemark><Placemark><name>Hotline</name></Placemark></Document></kml>")));
		assertEquals(2, kml.placemarks.size());

		// the SAX reader of KML: a longitude, latitude, altitude tuple that the parser hands over in two parts
		KmlHandler handler = new KmlHandler();
		handler.startDocument();
		handler.startElement("", "Placemark", "Placemark", null);
		handler.startElement("", "coordinates", "coordinates", null);
		handler.characters("16.3572,48.2".toCharArray(), 0, 12);
		handler.characters("108,0".toCharArray(), 0, 5);
		Coordinates coordinates = new Coordinates((String) ReflectionHelpers.getField(handler.getParsedData().getCurrentPlacemark(), "coordinates"));
		assertEquals(48210800, (int) coordinates.getE6Latitude());
		assertEquals(16357200, (int) coordinates.getE6Longitude());
	}
}
