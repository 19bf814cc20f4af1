/*
 * Reads the icon, selected icon, title key and the two icon colours of one navigation entry from
 * an XML element; absent attributes leave strings null and colours 0.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlElement;

public class NavigationItem {
	public String icon;
	public String iconSelected;
	public String titleKey;
	public int iconColor;
	public int iconSelectedColor;

	public NavigationItem(XmlElement element) {


		if (element != null) {
			String icon = element.getAttribute("icon");
			if (icon != null) {
				this.icon = icon;
			}

			// Both spellings are accepted, and the first one that is present is used.
			String iconSelected = element.getAttribute("iconSelected", "selected-icon");
			if (iconSelected != null) {
				this.iconSelected = iconSelected;
			}

			String titleKey = element.getAttribute("titleKey", "title-key");
			if (titleKey != null) {
				this.titleKey = titleKey;
			}

			String iconColor = element.getAttribute("iconColor");
			if (iconColor != null) {
				// The colour is parsed at alpha 1.0f, so it is fully opaque. An absent attribute
				// leaves the int at 0.
				this.iconColor = ColorUtils.colorFrom(iconColor, 1.0f);
			}

			String iconSelectedColor = element.getAttribute("iconColorSelected");
			if (iconSelectedColor != null) {
				this.iconSelectedColor = ColorUtils.colorFrom(iconSelectedColor, 1.0f);
			}
		}

	}
}
