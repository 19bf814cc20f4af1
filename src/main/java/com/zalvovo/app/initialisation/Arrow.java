/*
 * A Background whose getBackgroundWithAlpha returns only the image at backgroundImagePath,
 * ignoring colours and alpha; getBackground still builds the inherited gradient.
 */
package com.zalvovo.app.initialisation;

import android.graphics.drawable.Drawable;

import com.zalvovo.app.App;
import com.zalvovo.app.persistance.model.XmlElement;

public class Arrow extends Background {

	public Arrow(XmlElement xmlElement) {
		super(xmlElement);
	}

	public Arrow(String color, String scndColor, Float alpha, Float scndAlpha, String backgroundImagePath) {
		super(color, scndColor, alpha, scndAlpha, backgroundImagePath);
	}

	@Override
	public Drawable getBackgroundWithAlpha() {
		return App.getDrawableResource(backgroundImagePath);
	}

}
