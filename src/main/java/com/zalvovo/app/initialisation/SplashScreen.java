/*
 * Holds the splash screen's duration, url and optional background, read from one configuration
 * element, and resolves the drawable to show. getBackground prefers the configured background and
 * falls back to the app icon resource.
 */
package com.zalvovo.app.initialisation;

import android.graphics.drawable.Drawable;

import com.zalvovo.app.App;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;

public class SplashScreen {

	public Background background;
	public Integer duration;
	public String url;

	public SplashScreen(XmlElement splashScreen) {
		if (splashScreen.attributes != null) {
			for (XmlAttribute attribute : splashScreen.attributes) {
				if ("duration".equals(attribute.id)) {
					// A duration that is not an integer makes parseInt throw
					// NumberFormatException, so the url and background after it are not read.
					duration = Integer.parseInt(attribute.value);
				} else if ("url".equals(attribute.id)) {
					url = attribute.value;
				}
			}
		}

		if (splashScreen.children != null) {
			for (XmlElement splashScreenChild : splashScreen.children) {
				if ("background".equals(splashScreenChild.name)) {
					background = new Background(splashScreenChild);
				}
			}
		}
	}

	public Drawable getBackground() {
		Drawable result = null;

		if (background != null) {
			result = background.getBackgroundWithAlpha();
		}

		// The fallback also covers a background that was configured but yields no drawable.
		if (result == null) {
			result = App.getDrawableResource("app_icon");
		}

		return result;
	}
}
