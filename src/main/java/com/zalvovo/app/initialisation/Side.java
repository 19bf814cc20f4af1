/*
 * Reads a side-menu configuration element into a location, a width factor, a background, a font
 * and actions, then applies those settings to a ListView and its TextViews. The constructor makes
 * one pass over the attributes and one over the children. A null element leaves location at LEFT
 * and every style field null. applyProperies and applyTextViewProperies only touch what was
 * configured, so they can run on any instance.
 */
package com.zalvovo.app.initialisation;

import android.annotation.SuppressLint;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovo.app.App;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.ActionFactory;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

import java.util.Locale;

public class Side extends AbstractAction {

	public enum Location {
		BOTH, LEFT, RIGHT;
	}

	public Background background;
	public Location location = Location.LEFT;
	public Font font;
	public Float widthFactor;

	@SuppressLint("DefaultLocale")
	public Side(XmlElement contextMenu, AbstractFrame frame) {
		if (contextMenu == null) {
			return;
		}

		if (contextMenu.attributes != null) {
			for (XmlAttribute attribute : contextMenu.attributes) {
				if ("location".equals(attribute.id)) {
					for (Location locationEnumValue : Location.values()) {
						// The value is upper-cased in a fixed locale, so "right" matches on any
						// device. The match ignores case, and an unknown value keeps LEFT.
						if (locationEnumValue.name().equals(attribute.value.toUpperCase(Locale.US))) {
							location = locationEnumValue;
							break;
						}
					}
				} else if ("widthFactor".equals(attribute.id)) {
					// A value that is not a number makes parseFloat throw NumberFormatException
					// out of the constructor, so later attributes and children are not read.
					widthFactor = Float.parseFloat(attribute.value);
				}
			}
		}

		if (contextMenu.children != null) {
			for (XmlElement menuStyleChild : contextMenu.children) {
				// When a background or font child appears more than once, the later one replaces
				// the earlier one.
				if ("background".equals(menuStyleChild.name)) {
					background = new Background(menuStyleChild);
				} else if ("font".equals(menuStyleChild.name)) {
					font = new Font(menuStyleChild);
				} else if ("actions".equals(menuStyleChild.name)) {
					// The frame is passed through so the factory can build actions for it, and
					// they are added to this action's own list.
					addActions(ActionFactory.createActions(menuStyleChild, frame));
				}
			}
		}
	}

	public void applyProperies(ListView listView) {
		if (listView == null) {
			return;
		}

		// Width changes only when the view already has layout params, and it is derived from the
		// display width rather than from the parent. For example, widthPixels 1080 and widthFactor
		// 0.75 give 810; the cast drops any fraction.
		if (listView.getLayoutParams() != null && widthFactor != null) {
			listView.getLayoutParams().width = (int) (App.getDisplayMetrics().widthPixels * widthFactor);
		}

		if (background != null) {
			App.applyBackground(listView, background.getBackgroundWithAlpha());
		}
	}

	public void applyTextViewProperies(TextView textView) {
		if (font != null) {
			font.applyProperies(textView);
		}
	}

}
