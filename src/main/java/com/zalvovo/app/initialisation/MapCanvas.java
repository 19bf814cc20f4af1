/*
 * Deprecated map screen configuration. One constructor reads a url and a locationItem child from a
 * menu element for a full screen map. The other reads url, height, header, marker, anchor and icon
 * title from the element itself for a map embedded in a parent frame.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.utils.filelog.CustomLog;

@Deprecated
public class MapCanvas extends Canvas {

	public String url;
	public int height = -1;
	public String marker;
	public float markerAnchorU = -1;
	public float markerAnchorV = -1;
	public String iconTitle;
	public Item item;

	public MapCanvas(XmlElement element, XmlElement menuElement) {
		super(element);

		setLayout(Layout.LAYOUT_MAP);

		// Only the url attribute is read from the menu element; any other attribute is ignored.
		if (menuElement.attributes != null) {
			for (XmlAttribute attribute : menuElement.attributes) {
				if ("url".equals(attribute.id)) {
					url = attribute.value;
				}
			}
		}

		if (menuElement.children != null) {
			for (XmlElement child : menuElement.children) {
				if ("locationItem".equals(child.name)) {
					// If several locationItem children exist, the last one replaces the earlier
					// ones.
					item = new Item(child, this);
				}
			}
		}
	}

	public MapCanvas(XmlElement element, AbstractFrame parent) {

		super(element);

		setLayout(Layout.LAYOUT_MAP);
		// Marks this instance as an embedded map rather than a screen of its own.
		isCanvas = false;

		if (element.attributes != null) {
			for (XmlAttribute attribute : element.attributes) {
				if ("url".equals(attribute.id)) {
					url = attribute.value;
				} else if ("height".equals(attribute.id)) {
					// Integer.parseInt throws NumberFormatException on a value that is not an
					// integer, and that exception is not caught here.
					height = Integer.parseInt(attribute.value);
				} else if ("header".equals(attribute.id)) {
					isHeader = Boolean.parseBoolean(attribute.value);
				} else if ("marker".equals(attribute.id)) {
					marker = attribute.value;
				} else if ("markerAnchor".equals(attribute.id)) {
					// "0.5,1" gives U=0.5 and V=1; without a comma both keep -1.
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

}
