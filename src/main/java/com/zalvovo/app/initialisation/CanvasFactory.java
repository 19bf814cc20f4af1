/*
 * Chooses the Canvas subclass from the first child of the element whose name it knows. That
 * subclass is built from the whole element plus the matched child, except Draw, which gets only
 * the element. No matching child is logged and gives null; a null element gives null without a
 * log.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.filelog.CustomLog;

public class CanvasFactory {

	private static final String TAG = CanvasFactory.class.getSimpleName();

	public static Canvas createCanvas(XmlElement xmlElement) {
		Canvas canvas = null;
		if (xmlElement != null) {
			// Children are checked in order and the first known name decides: children named
			// title, map, folder give a Location.
			for (XmlElement element : xmlElement.children) {
				if ("folder".equals(element.name)) {
					return new Folder(xmlElement, element);
				} else if ("sam".equals(element.name)) {
					return new Sam(xmlElement, element);
				} else if ("location".equals(element.name) || "map".equals(element.name) || "mapList".equals(element.name)) {
					return new Location(xmlElement, element);
				} else if ("sync".equals(element.name)) {
					return new Sync(xmlElement, element);
				} else if ("draw".equals(element.name)) {
					return new Draw(xmlElement);
				} else if ("camera".equals(element.name)) {
					return new Camera(xmlElement, element);
				} else if ("barcode".equals(element.name)) {
					return new Barcode(xmlElement, element);
				}
			}
			// Reached when no child has a known name, including when there are no children.
			CustomLog.e(TAG, "Canvas not found or not implemented yet..");
		}
		return canvas;
	}
}
