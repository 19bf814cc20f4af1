/*
 * Builds a map screen from a menu element: it reads the map type and an optional fixed center from
 * attributes, and collects marker, feed and route children into lists. A parsed center turns off
 * centring on the device location. Each list stays null until the first child of its kind appears,
 * so callers must check for null.
 */
package com.zalvovo.app.initialisation;

import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.map.Feed;
import com.zalvovo.app.map.Marker;
import com.zalvovo.app.map.Route;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.MapTypeAction;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;

public class Map_ extends Canvas {
	public LatLng center;
	public boolean myLocation = true;
	public MapTypeAction.MapType mapType;
	public ArrayList<Marker> markers;
	public ArrayList<Feed> feeds;
	public ArrayList<Route> routes;

	public Map_(XmlElement element, XmlElement menuElement, AbstractFrame parent) {
		// Falls back to the menu element when no element is given, so the base class always
		// receives one of the two.
		super(element != null ? element : menuElement);

		setLayout(Layout.LAYOUT_MAP);
		if (menuElement != null) {

			if (menuElement.attributes != null) {
				for (XmlAttribute attribute : menuElement.attributes) {
					if ("mapType".equals(attribute.id)) {
						mapType = MapTypeAction.MapType.getMapType(attribute.value);
					} else if ("center".equals(attribute.id)) {
						try {
							// The limit of 2 keeps at most one split, so "52.1,4.3" gives ["52.1",
							// "4.3"]. A value with no comma makes latLng[1] throw, and the catch
							// below logs it.
							String[] latLng = attribute.value.split(",", 2);
							center = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
							// Only reached when both numbers parsed, so a bad center leaves the
							// map following the device location.
							myLocation = false;
						} catch (Exception e) {
							CustomLog.e(TAG, "Couldn't parse center attribute with value: " + attribute.value);
						}
					}
				}
			}

			if (menuElement.children != null) {
				// Children with any other name are skipped.
				for (XmlElement child : menuElement.children) {
					if ("marker".equals(child.name)) {
						if (markers == null) {
							markers = new ArrayList<Marker>();
						}
						markers.add(new Marker(child));
					} else if ("feed".equals(child.name)) {
						if (feeds == null) {
							feeds = new ArrayList<Feed>();
						}
						feeds.add(new Feed(child));
					} else if ("route".equals(child.name)) {
						if (routes == null) {
							routes = new ArrayList<>();
						}

						routes.add(new Route(child));
					}
				}
			}
		}
	}
}
