/*
 * Collects static helpers for Google Maps work: converting between Location, GeoPoint, LatLng and
 * CustomLocation, parsing comma-separated coordinate and anchor strings, and computing centers,
 * bounds, mirrored points and closest or farthest markers. The distance, duration and step helpers
 * read a Directions API response through getLeg, which picks the first leg of the first route, and
 * createRequest builds the matching request URLs. getMoreWaypoints ties these together: it turns
 * the step end points of one response into segments, requests each segment, and stitches the
 * answers back into one ordered point list for a listener. RouteMode's enabled flags are shared
 * state that getValues reads.
 */
package com.zalvovo.app.utils;

import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;
import com.zalvovo.app.App;
import com.zalvovo.app.fragments.views.DialogFragment;
import com.zalvovo.app.initialisation.kml.Placemark;
import com.zalvovo.app.map.CustomLocation;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.zalvovo_app.R;
import com.zalvovo.app.sync.Result;
import com.zalvovo.app.utils.filelog.CustomLog;
import com.zalvovo.app.utils.filelog.FileLogger;
import com.zalvovo.app.utils.web.WebUtil;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtilsHC4;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtils {
	
	private static final String TAG = MapUtils.class.getSimpleName();
	
	/**
	 * Travel modes for direction requests; each tag is the value createRequest sends as the mode
	 * parameter, and the label is the display text.
	 */
	public enum RouteMode {
		
		DRIVING("driving", R.string.lbl_mapDriving, true),
		WALKING("walking", R.string.lbl_mapWalking, true),
		CYCLING("bicycling", R.string.lbl_mapBicycling, true),
		TRANSIT("transit", R.string.lbl_mapTransit, true);
		
		private String label;
		private String tag;
		private boolean enabled;
		
		RouteMode(String tag, int tagResId, boolean enabled) {
			// The label is resolved once, when the enum constants are created, so later resource
			// changes do not reach it.
			this.label = App.getStringResource(tagResId);
			this.tag = tag;
			this.enabled = enabled;
		}
		
		public String getLabel() {
			return label;
		}
		
		public String getTag() {
			return tag;
		}
		
		/**
		 * Enum constants are single shared instances, so this change is seen by every later
		 * getValues call anywhere in the app.
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		/**
		 * Keeps declaration order and drops disabled modes; with all four enabled it returns
		 * DRIVING, WALKING, CYCLING, TRANSIT.
		 */
		public static RouteMode[] getValues() {
			ArrayList<RouteMode> values = new ArrayList<MapUtils.RouteMode>();
			for (RouteMode value : RouteMode.values()) {
				if (value.enabled) {
					values.add(value);					
				}
			}
			return values.toArray(new RouteMode[values.size()]);
		}
	}
	
	/**
     * Converts a given {@link Location} to {@link GeoPoint}.
     *
     * @param location {@link Location} to be converted.
     *
     * @return {@link GeoPoint} converted from the given {@link Location}.
     */
    public static GeoPoint locationToGeoPoint(Location location) {
        // Stores degrees as microdegrees, and the int cast truncates toward zero, e.g. latitude
        // 1.5 becomes 1500000 and longitude -0.25 becomes -250000.
        return location == null ? null : new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
    }
    
    /**
     * Converts a given {@link GeoPoint} to {@link Location}.
     *
     * @param geoPoint {@link GeoPoint} to be converted.
     *
     * @return {@link Location} converted from the given {@link GeoPoint}.
     */
    public static Location geoPointToLocation(GeoPoint geoPoint) {
    	Location location = null;
    	if (geoPoint != null) {
    		location = new Location("MapUtils");
    		location.setLatitude(geoPoint.getLatitudeE6() / 1E6);
    		location.setLongitude(geoPoint.getLongitudeE6() / 1E6);
    	}
        return location;
    }
    
    public static String extractUrlParameter(String url, String parameter) {
    	try {
    		// A "%f" placeholder is not a valid percent escape, so the URI constructor would
    		// reject the string; replacing it lets the rest of the query be parsed.
    		if (url.contains("%f")) url = url.replace("%f", "dummy");
    		List<NameValuePair> parameters = URLEncodedUtilsHC4.parse(new URI(url), "UTF-8");			
    		for (NameValuePair nameValuePair : parameters) {
				if (parameter.equals(nameValuePair.getName())) {
					return nameValuePair.getValue();
				}
			}
		} catch (URISyntaxException e) {
			FileLogger.error(e, Thread.currentThread()
                    .getStackTrace());
		}
    	// "-1" stands for both a missing parameter and an unparsable URL, so callers cannot tell
    	// the two apart.
    	return "-1";
	}
    
	/**
	 * Returns null for null, empty or comma-free input; String.split drops trailing empty parts,
	 * so "1," yields ["1"].
	 */
	public static String[] splitCommaSeparated(String stringToSplit) {
		return !TextUtils.isEmpty(stringToSplit) && stringToSplit.contains(",") ? stringToSplit.split(",") : null;
	}
	
	/**
	 * Accepts exactly two numbers, e.g. "48.1,11.5" gives LatLng(48.1, 11.5); "1,2,3", "1," or
	 * "a,b" give null, the last after logging.
	 */
	public static LatLng getLatLng(String doubleValues) {
		LatLng latLng = null;
		String[] doubles = splitCommaSeparated(doubleValues);
		if ((doubles != null) && (doubles.length == 2)) {
			try {
				double latitude = Double.parseDouble(doubles[0]);
				double longitude = Double.parseDouble(doubles[1]);
				latLng = new LatLng(latitude, longitude);
			} catch (NumberFormatException e) {
				CustomLog.e(TAG, e.getMessage());
			}
		}
		return latLng;
	}
	
	/**
	 * Falls back to {0, 0} for every bad input instead of null, e.g. "0.5,1" gives {0.5, 1.0} but
	 * "0.5" gives {0, 0}.
	 */
	public static float[] getAnchor(String floatValues) {
		float[] anchors = {0,0};
		String[] splittedString = splitCommaSeparated(floatValues);
		if (splittedString == null) {
			return anchors;
		} else if (splittedString.length != 2) {
			return anchors;
		} else {
			try {
				float anchorU = Float.parseFloat(splittedString[0]);
				float anchorV = Float.parseFloat(splittedString[1]);
				anchors = new float[] {anchorU, anchorV};
				return anchors;
			} catch (NumberFormatException e) {
				CustomLog.e(TAG, e.getMessage());
				return anchors;
			}
		}
	}
	
	/**
     * Calculates the center location for a given {@link LatLngBounds}.
     *
     * @param bounds {@link LatLngBounds} to be calculated.
     *
     * @return {@link LatLng} of the center of the specified bounds.
     *
     * @see LatLngBounds
     */
	public static LatLng getCenter(LatLngBounds bounds) {
		LatLng center = null;
	    if(bounds != null) {
		    double centerLat = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
		
		    double swLng = bounds.southwest.longitude;
		    double neLng = bounds.northeast.longitude;
		    // Example across the dateline: southwest 170 and northeast -170 give (-170 + 530) / 2
		    // = 180 instead of the plain average 0.
		    double centerLng = swLng <= neLng ? (neLng + swLng) / 2 : (neLng + (360 + swLng)) / 2; // shift lng to remove pole / dateline problem
			center = new LatLng(centerLat, centerLng);
		}
	    return center;
	}
	
	/**
	 * Returns -1 only for a null json; a response without routes, legs or a distance throws
	 * JSONException, and a non-integer value throws NumberFormatException.
	 */
	public static int getDistanceValue(JSONObject json) throws JSONException {
		int value = -1;
		if (json != null) {
			String distanceString = MapUtils.getDistance(json).getString("value");
			value = Integer.parseInt(distanceString);
		}
		return value;
	}
	
	public static String getDistanceText(JSONObject json) throws JSONException {
		if (json != null) {
			return MapUtils.getDistance(json).getString("text");
		} else {
			return null;
		}
	}
	
	private static JSONObject getDistance(JSONObject json) throws JSONException {
		return getLeg(json).getJSONObject("distance");
	}
	
	public static int getDurationValue(JSONObject json) throws JSONException {
		int value = -1;
		if (json != null) {
			String durationString = MapUtils.getDuration(json).getString("value");
			value = Integer.parseInt(durationString);
		}
		return value;
	}
	
	public static String getDurationText(JSONObject json) throws JSONException {
		if (json != null) {
			return MapUtils.getDuration(json).getString("text");
		} else {
			return null;
		}
	}
	
	private static JSONObject getDuration(JSONObject json) throws JSONException {
		return getLeg(json).getJSONObject("duration");
	}
	
	/**
	 * Throws JSONException when "routes" or "legs" is missing or empty, so callers must handle
	 * that for failed direction responses.
	 */
	public static JSONObject getLeg(JSONObject json) throws JSONException {
		JSONArray routeArray = json.getJSONArray("routes");
		JSONObject routes = routeArray.getJSONObject(0);
		JSONArray legArray = routes.getJSONArray("legs");
		return legArray.getJSONObject(0);
	}
	
	/**
	 * Holds one point per step, each the step's end location; the leg's start point is not
	 * included, so a three-step leg gives three points.
	 */
	public static LatLng[] getDirection(JSONObject json) throws JSONException {
		JSONArray steps = getLeg(json).getJSONArray("steps");
		LatLng[] directions = new LatLng[steps.length()];
		for (int i = 0; i < steps.length(); i++) {
		    JSONObject location = steps.getJSONObject(i).getJSONObject( "end_location" );
		    directions[i] = new LatLng(location.getDouble("lat"), 
		    		location.getDouble("lng"));
		}
		return directions;
	}
	
	/**
     * Calculates the maximum outbounds box for a given ArrayList of {@link MarkerOptions}.
     *
     * @param markers list of {@link MarkerOptions} to get bounds from.
     *
     * @return {@link LatLngBounds} containing all given markers, or null if markers is null.
     *
     * @see LatLngBounds
     */
	public static LatLngBounds getBounds(ArrayList<MarkerOptions> markers) {
		LatLngBounds bounds = null;
		if (markers != null) {
			bounds = getBounds(markers.toArray(new MarkerOptions[markers.size()]));
		}
		return bounds;
	}
	
	/**
	 * Passing no markers builds an empty builder, and LatLngBounds.Builder.build throws
	 * IllegalStateException when no point was included.
	 */
	public static LatLngBounds getBounds(MarkerOptions... markers) {
		LatLngBounds bounds = null;
		if (markers != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for(MarkerOptions marker : markers) {
				builder.include(marker.getPosition());
			}
			bounds = builder.build();
		}
		return bounds;
	}
	
	/**
	 * Calculates a box which size depends on the given center.
	 * Every position is mirrored at the given center, so the center lies in the middle of the box.
	 * 
	 * @param markers positions to include in the box.
	 * @param center center to mirror the positions at, or null to use the positions only.
	 */
	public static LatLngBounds getBounds(List<LatLng> markers, LatLng center) {
		LatLngBounds bounds = null;
		if (center == null) {
			bounds = getBounds(markers);
		} else {
			List<LatLng> newMarkers = new ArrayList<LatLng>();
			for (LatLng marker : markers) {
				// Reflects the marker through the center (2 * center - marker), e.g. center
				// latitude 10 and marker 12 give 8, so the box spans 8 to 12 with 10 in the
				// middle; both points are kept.
				LatLng positionCorrigated = new LatLng(marker.latitude + ((center.latitude - marker.latitude) * 2), marker.longitude + ((center.longitude - marker.longitude) * 2));
				newMarkers.add(positionCorrigated);
				newMarkers.add(marker);
			}
			bounds = getBounds(newMarkers);
		}
		return bounds;
	}
	
	/**
     * Calculates the maximum outbounds box for a given list of {@link LatLng}.
     *
     * @param markers list of {@link LatLng} to get bounds from.
     *
     * @return {@link LatLngBounds} containing all given positions.
     *
     * @see LatLngBounds
     */
	public static LatLngBounds getBounds(List<LatLng> markers) {
		// Unlike the MarkerOptions overload there is no null check, so a null list throws
		// NullPointerException and an empty one fails in build.
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for(LatLng marker : markers) {
			builder.include(marker);
		}
		return builder.build();
	}
	
	/**
	 * Uses the box the response already provides for its first route; any missing key is logged
	 * and yields null instead of an exception.
	 */
	public static LatLngBounds getBounds(JSONObject json) {
		LatLngBounds bounds = null;
		try {
			JSONObject bottomright = json.getJSONArray( "routes" ).getJSONObject( 0 )
					.getJSONObject( "bounds" );
			bounds = new LatLngBounds(new LatLng( bottomright.getJSONObject( "southwest" ).getDouble("lat"), 
					bottomright.getJSONObject( "southwest" ).getDouble("lng")), new LatLng(bottomright.getJSONObject( "northeast" ).getDouble("lat"), 
							bottomright.getJSONObject( "northeast" ).getDouble("lng")));
		} catch (JSONException e) {
			CustomLog.e(TAG, e.getMessage());
		}
		return bounds;
	}
	
	public static URL createRequest(CustomLocation source, LatLng destination, RouteMode routeMode) throws MalformedURLException {
		return createRequest(new LatLng(source.getLatitude(), source.getLongitude()), destination, routeMode);
	}
	
	/**
	 * A null routeMode falls back to walking; coordinates go in as Java's decimal text, e.g.
	 * origin 1.0,2.0 and driving produce "origin=1.0,2.0&...&mode=driving".
	 */
	public static URL createRequest(LatLng source, LatLng destination, RouteMode routeMode) throws MalformedURLException {
		return new URL("http://maps.googleapis.com/maps/api/directions/json?origin=" + source.latitude + "," + source.longitude
				+ "&destination=" + destination.latitude + "," + destination.longitude + "&sensor=false" + "&mode=" + ((routeMode != null) ? routeMode.getTag() : RouteMode.WALKING.getTag()));
	}
	
	/**
	 * Does nothing when no listener is given; otherwise the path is parsed synchronously here, so
	 * malformed JSON throws before any request starts.
	 */
	public static void getMoreWaypoints(JSONObject pathJSON, final RouteMode routeMode, final FragmentActivity activity, final MoreWaypointsListener moreWaypointsListener, final String message) throws JSONException {
		if (moreWaypointsListener != null) {
			final LatLng[] waypoints = getDirection(pathJSON);
			 
			new AsyncTask<LatLng, Void, List<URL>>() {

				@Override
				protected List<URL> doInBackground(final LatLng... waypoints) {
					WebUtil.CallWebServiceInterface listener = new WebUtil.CallWebServiceInterface() {
						
						List<Result> results = new ArrayList<Result>();
						
						@Override
						public void onResponse(Result result) {
							results.add(result);
							System.out.println(results.size());
							// waypoints.length - 1 is the number of segment requests issued, e.g.
							// 4 waypoints give 3 requests and the listener fires on the third
							// response; with fewer than two waypoints no request is made and this
							// never runs.
							if (results.size() >= waypoints.length - 1) {
								try {
									moreWaypointsListener.onMoreWaypoints(
											getDirections(waypoints, results));
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								// The progress dialog is looked up by the same message text the
								// caller used to show it, so both must match.
								DialogFragment.dismissDialog(activity, message);
							}
						}
					};
					
					List<URL> requests = new ArrayList<URL>();
					try {
						// Each request covers one pair of consecutive points; an exception while
						// building or starting one is logged and ends the loop.
						for (int i = 1; i < waypoints.length; i++) {
							URL request = MapUtils.createRequest(waypoints[i - 1], waypoints[i], routeMode);
							new WebUtil.CallWebService(activity, request, WebUtil.WebService.callWebServiceForResult)
												.setListener(listener)
												.setRequestMethod(WebUtil.RequestMethod.GET)
												.execute(new Metadata[0]);
						}
					} catch (Exception e) {
						CustomLog.e(TAG,
								e.getMessage());
					}
					return requests;
				}
				
				// Responses can arrive in any order, so each waypoint in turn looks for the
				// response whose leg starts at it, and that response's step end points are
				// appended, giving the segments back in path order.
				private LatLng[] getDirections(LatLng[] waypoints, List<Result> results) throws JSONException {
					List<LatLng> start = new ArrayList<LatLng>();
					for (LatLng waypoint : waypoints) {
						Iterator<Result> iterator = results.iterator();
						while (iterator.hasNext()) {
							Result result = iterator.next();
							JSONObject pathJSON = new JSONObject((String) result.result);
							LatLng startLocation = MapUtils.getStartLocation(pathJSON);
							// Matching uses exact double equality between the waypoint sent and
							// the start location the service returns; a segment whose start
							// differs at all is left out of the combined list.
							if ((waypoint.latitude == startLocation.latitude) && (waypoint.longitude == startLocation.longitude)) {
								LatLng[] directions = MapUtils.getDirection(pathJSON);
								for (LatLng direction : directions) {
									start.add(direction);
								}
								// Removing the used response keeps it from matching a later
								// waypoint with the same coordinates and shortens the following
								// searches.
								iterator.remove();
								break;
							}
						}
						
					}
					return start.toArray(new LatLng[start.size()]);
				}
					
			}.execute(waypoints);
		}
	}
	
	private static LatLng getStartLocation(JSONObject pathJSON) throws JSONException {
		return getLocation(getLeg(pathJSON), "start_location");
	}
	
	private static LatLng getLocation(JSONObject pathJSON, String direction) throws JSONException {
		JSONObject json = pathJSON.getJSONObject(direction);
		return new LatLng(
				json.getDouble("lat"), 
				json.getDouble("lng"));
	}
	
	public static String getPolyline(JSONObject json) throws JSONException {
		return json.getJSONArray( "routes" ).getJSONObject(0).getJSONObject("overview_polyline").getString("points");
	}
	
	/**
	 * Decodes the encoded polyline format: each coordinate is a delta from the previous one,
	 * stored as 5-bit chunks in printable characters, so the running totals lat and lng give
	 * absolute positions.
	 */
	public static List<LatLng> decodePoly(String encoded) {

	    List<LatLng> poly = new ArrayList<LatLng>();
	    int index = 0, len = encoded.length();
	    int lat = 0, lng = 0;

	    while (index < len) {
	        int b, shift = 0, result = 0;
	        do {
	            // Characters are offset by 63; bit 0x20 marks that another chunk follows, and the
	            // low five bits are placed least significant first.
	            b = encoded.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	        } while (b >= 0x20);
	        // The lowest bit carries the sign: even values are positive, odd ones inverted, e.g.
	        // "A" (b = 2) gives +1 and "@" (b = 1) gives ~0 = -1.
	        int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
	        lat += dlat;

	        shift = 0;
	        result = 0;
	        do {
	            b = encoded.charAt(index++) - 63;
	            result |= (b & 0x1f) << shift;
	            shift += 5;
	        } while (b >= 0x20);
	        int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
	        lng += dlng;

	        // Values are in units of 1e-5 degrees, so a running total of 1 becomes 0.00001.
	        LatLng p = new LatLng(lat / 1e5, lng / 1e5);
	        poly.add(p);
	    }

	    return poly;
	}
	
	public static MarkerOptions getFarestMarker(LatLng origin, ArrayList<MarkerOptions> listMarkers) {
		return getClosestOrFarestMarker(origin, listMarkers, true);
	}

	public static MarkerOptions getClosestMarker(LatLng origin, ArrayList<MarkerOptions> listMarkers) {
		return getClosestOrFarestMarker(origin, listMarkers, false);
	}
	
	/**
	 * Returns null for a null origin, null list or empty list; the first marker seeds the search
	 * and ties keep the earlier marker.
	 */
	public static MarkerOptions getClosestOrFarestMarker(LatLng origin, ArrayList<MarkerOptions> listMarkers, boolean farest) {
		MarkerOptions result = null;
		if (origin != null && listMarkers != null) {
			float distance = 0f;
			for (MarkerOptions markerOption : listMarkers) {
				if (result == null) {
					result = markerOption;
					distance = getDistance(origin, markerOption);
				} else {
					float tmp;
					if (farest) {
						tmp = getDistance(origin, markerOption);
						if (tmp > distance) {
							distance = tmp;
							result = markerOption;
						}
					} else {
						tmp = getDistance(origin, markerOption);
						if (tmp < distance) {
							distance = tmp;
							result = markerOption;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Gives the straight-line distance in metres from Location.distanceBetween; a null marker or
	 * position counts as 0, so such markers always win a closest search.
	 */
	public static Float getDistance(LatLng origin, MarkerOptions end) {
		if (origin == null) {
			return 0f;
		} else if (end == null) {
			return 0f;
		} else if (end.getPosition() == null) {
			return 0f;
		}
		float[] result = new float[1];
		Location.distanceBetween(origin.latitude, origin.longitude, end.getPosition().latitude, end.getPosition().longitude, result);
		return result[0];
	}
	
	/**
	 * A null list gives an empty result, not null; positions are added in list order.
	 */
	public static ArrayList<LatLng> markerOptionsToLatLng(ArrayList<MarkerOptions> listMarkerOptions) {
		ArrayList<LatLng> listResult = new ArrayList<LatLng>();
		if (listMarkerOptions != null) {
			for (MarkerOptions markerOptions : listMarkerOptions) {
				listResult.add(markerOptions.getPosition());
			}
		}
		return listResult;
	}
	
	/**
	 * Calculates a marker on the other side of a given center with the same marker length
	 * or null if one of the params is null.
	 */
	public static LatLng getMirroredMarker(LatLng center, LatLng marker) {
		LatLng mirroredMarker = null;
		if (center != null && marker != null) {
			double letsPretendItsTheSameScale = -1d;
			// Multiplying by -1 reflects the marker through the center: center 5 and marker 3 give
			// 5 - (2 * -1) = 7.
			double newLatitude = center.latitude - (center.latitude - marker.latitude) * letsPretendItsTheSameScale;
			double newLongitude = center.longitude - (center.longitude - marker.longitude) * letsPretendItsTheSameScale;
			mirroredMarker = new LatLng(newLatitude, newLongitude);
		}
		return mirroredMarker;
	}
	
	/**
	 * Packs the placemark's url, icon and data list as JSON into the snippet, e.g. {"url":...,
	 * "icon":..., "snippet":[...]}, so readers of the snippet must parse it as JSON.
	 */
	public static MarkerOptions createMarkerOptions(Placemark placemark) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(placemark.getPosition());
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("url", placemark.getContentOrUrl());
			json.put("icon", placemark.icon);
			JSONArray j = new JSONArray();
			for (String data : placemark.data) {
				j.put(data);
			}
			json.put("snippet", j);
			// If building the JSON fails, the snippet stays unset but the position and title are
			// still applied.
			markerOptions.snippet(json.toString());
		} catch (JSONException e) {
			CustomLog.e(TAG, e.getMessage());
		}
		markerOptions.title(placemark.getTitle());
		return markerOptions;
	}
	
	/**
	 * Creates a new {@link MarkerOptions} from an existing {@link Marker}.
	 */
	public static MarkerOptions createMarkerOptions(Marker marker) {
		// Copies only position, snippet and title; icon, anchor and other marker settings are not
		// carried over.
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(marker.getPosition());
		markerOptions.snippet(marker.getSnippet());
		markerOptions.title(marker.getTitle());
		return markerOptions;
	}
	
	/**
	 * The marker is added to the map and removed right away, so the returned Marker carries the
	 * placemark's values but is no longer shown.
	 */
	public static Marker createMarker(Placemark placemark, GoogleMap googleMap) {
		Marker marker = googleMap.addMarker(createMarkerOptions(placemark));
		marker.remove();
		return marker;
	}
	
	public LatLng getLatLng(Location location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * Takes the {@link LatLng} and makes a {@link CustomLocation} to return.
	 * 
	 * If latlng is null this method returns null.
	 * Provider: custom
	 * isFixedPosition: false
	 * 
	 * @see #getLocation(LatLng, boolean)
	 * 
	 * @param latlng
	 * @return CustomLocation
	 */
	public static CustomLocation getLocation(LatLng latlng) {
		return getLocation(latlng, false);
	}
	
	/**
	 * Takes the {@link LatLng} and makes a {@link CustomLocation} to return.
	 * 
	 * If latlng is null this method returns null.
	 * Provider: custom
	 * 
	 * @param latlng
	 * @param isFixedPosition
	 * @return CustomLocation
	 */
	public static CustomLocation getLocation(LatLng latlng, boolean isFixedPosition) {
		CustomLocation location = null;
		if (latlng == null) {
			return location;
		} else {
			Location temp = new Location("custom");
			temp.setLatitude(latlng.latitude);
			temp.setLongitude(latlng.longitude);
			location = new CustomLocation(temp, 60000L, 0, isFixedPosition);
		}
		return location;
	}
	
	/**
	 * Receives the combined waypoints of all path segments requested by
	 * {@link #getMoreWaypoints(JSONObject, RouteMode, FragmentActivity, MoreWaypointsListener, String)}.
	 */
	private static interface MoreWaypointsListener {
		
		/**
		 * Receives the step end points of all stitched segments in waypoint order.
		 */
		void onMoreWaypoints(LatLng[] waypoints);
		
	}
}
