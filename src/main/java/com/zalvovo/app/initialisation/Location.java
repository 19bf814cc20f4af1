/*
 * Reads the configuration for a map screen from XML into fields that the map UI reads back through
 * getters. The constructor that takes a menu element builds a screen-level map: it reads data,
 * search, table, position and fullscreen flags, then an optional location item and any feed
 * children. The constructor that takes a parent frame builds a map embedded inside another frame:
 * it reads url, height, marker and anchor values from the element's own attributes.
 */
package com.zalvovo.app.initialisation;

import com.google.android.gms.maps.model.LatLng;
import com.zalvovo.app.map.Feed;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.MapUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.ArrayList;
import java.util.List;

public class Location extends Canvas {
	private String data;
	private boolean search = false;
	private boolean table = false;
	private LatLng position;
	private boolean fullscreenEnabled = false;
	/**
	 * Starts as an empty list, so getFeeds never returns null, even when the menu has no children.
	 */
	private List<Feed> feeds = new ArrayList<>();

	public String url;
	/**
	 * -1 means no height attribute was given; the same holds for both anchor fields.
	 */
	public int height = -1;
	public String marker;
	public float markerAnchorU = -1;
	public float markerAnchorV = -1;
	public String iconTitle;

	public Location(XmlElement element, XmlElement menuElement) {
		super(element);

		// This default stays unless table="true" switches the layout to the map-plus-list form.
		setLayout(Layout.LAYOUT_MAP);

		if (menuElement != null) {
			data = menuElement.getAttribute("data");

			String val = menuElement.getAttribute("search");
			if (val != null) {
				search = Boolean.parseBoolean(val);
			}

			val = menuElement.getAttribute("table");
			if (val != null) {
				table = Boolean.parseBoolean(val);
				if (table) {
					setLayout(Layout.LAYOUT_MAPLIST);
				}
			}

			val = menuElement.getAttribute("position");
			if (val != null) {
				position = MapUtils.getLatLng(val);
			}

			val = menuElement.getAttribute("fullscreen");
			if (val != null) {
				fullscreenEnabled = Boolean.parseBoolean(val);
			}

			// Returning here leaves item unset and feeds empty, but keeps every attribute read
			// above.
			if (menuElement.children == null) {
				return;
			}

			XmlElement item = menuElement.getXmlElement("locationItem");
			if (item != null) {
				this.item = new Item(item, this);
			}


			for (XmlElement feed : menuElement.getXmlElements("feed")) {
				feeds.add(new Feed(feed));
			}
		}
	}

	/**
	 * The isCanvas flag marks this as an embedded map rather than a screen, and parent links it
	 * back to the frame that holds it.
	 */
	public Location(XmlElement element, AbstractFrame parent) {

		super(element);
		setLayout(Layout.LAYOUT_MAP);
		isCanvas = false;

		if (element.attributes != null) {
			for (XmlAttribute attribute : element.attributes) {
				if ("url".equals(attribute.id)) {
					url = attribute.value;
				} else if ("height".equals(attribute.id)) {
					height = Integer.parseInt(attribute.value);
				} else if ("header".equals(attribute.id)) {
					isHeader = Boolean.parseBoolean(attribute.value);
				} else if ("marker".equals(attribute.id)) {
					marker = attribute.value;
				} else if ("markerAnchor".equals(attribute.id)) {
					// A value such as "0.5,1.0" gives U=0.5 and V=1.0. A value without a comma
					// leaves both at -1. If V fails to parse, U keeps the value already set.
					if (attribute.value.contains(",")) {
						try {
							markerAnchorU = Float.parseFloat(attribute.value.split(",")[0]);
							markerAnchorV = Float.parseFloat(attribute.value.split(",")[1]);
						} catch (NumberFormatException e) {
							CustomLog.e(TAG, e.getMessage());
						}
					}
				} else if ("iconTitle".equals(attribute.id)) {
					iconTitle = attribute.value;
				}
			}
		}

		this.parent = parent;
	}

	public String getData() {
		return data;
	}

	public boolean hasSearch() {
		return search;
	}

	public boolean hasTable() {
		return table;
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isFullscreenEnabled() {
		return fullscreenEnabled;
	}

	public List<Feed> getFeeds() {
		return feeds;
	}

}
