/*
 * Navigation bar configuration built on top of the title bar. It reads the layout, the swipe flag,
 * the selected-item font and the background, and supplies defaults when they are absent.
 */
package com.zalvovo.app.initialisation;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;

public class Navigation extends Titlebar {
	public Layout layout = Layout.LAYOUT_LIST;
	public boolean swipeable = true;
	private Font fontSelected;

	public Navigation(XmlElement element) {
		super(element);

		if (element.attributes != null) {
			for (XmlAttribute attribute : element.attributes) {
				// "type" and "layout" are aliases; if both appear, whichever comes later in the
				// attribute list wins.
				if ("type".equals(attribute.id) || "layout".equals(attribute.id)) {
					layout = Layout.getLayout(attribute.value);
				} else if ("swipeable".equals(attribute.id)) {
					swipeable = Boolean.parseBoolean(attribute.value);
				}
			}
		}

		if (element.children != null) {
			// The hyphenated child name is looked up first, and "fontSelected" only when that one
			// is missing.
			XmlElement child = element.getXmlElement("font-selected");
			if (child != null) {
				fontSelected = new Font(child);
			} else {
				child = element.getXmlElement("fontSelected");
				if (child != null) {
					fontSelected = new Font(child);
				}
			}

			child = element.getXmlElement("background");
			if (child != null) {
				background = new Background(child);
			}
		}
	}

	public Layout getLayout() {
		return layout;
	}

	public Drawable getBackground() {
		// Returns null when no background child was parsed.
		return background != null ? background.getBackgroundWithAlpha() : null;
	}

	public int getFontColorSelected() {
		// Without a selected font the colour defaults to Color.BLACK.
		return fontSelected != null ? fontSelected.getColor() : Color.BLACK;
	}

}
