/*
 * Extends the colour settings with an optional nine-patch image path. Both getters build a
 * top-to-bottom gradient from the first and second colours and layer the image over it. They
 * differ only in that getBackgroundWithAlpha applies the configured alpha to the gradient. The
 * result is the gradient alone when there is no image, the image alone when no gradient is made,
 * and null when neither exists.
 */
package com.zalvovo.app.initialisation;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.utils.GradientDrawableFactory;

public class Background extends Color {

	protected String backgroundImagePath;

	public Background() {
		super();
	}

	public Background(XmlElement xmlElement) {
		super(xmlElement);
		if (xmlElement != null) {
			if (xmlElement.attributes != null) {
				// break keeps the first backgroundImagePath attribute if it appears more than
				// once.
				for (XmlAttribute xmlAttribute : xmlElement.attributes) {
					if ("backgroundImagePath".equals(xmlAttribute.id)) {
						backgroundImagePath = xmlAttribute.value;
						break;
					}
				}
			}
		}
	}

	public Background(String color, String scndColor, Float alpha, Float scndAlpha, String backgroundImagePath) {
		super(color, scndColor, alpha, scndAlpha);
		this.backgroundImagePath = backgroundImagePath;
	}

	public String getBackgroundImagePath() {
		return backgroundImagePath;
	}

	public void setBackgroundImagePath(String value) {
		this.backgroundImagePath = value;
	}

	public Drawable getBackgroundWithAlpha() {
		Drawable nine = App.getNinePatchDrawable(backgroundImagePath);
		Drawable drawable = GradientDrawableFactory.create(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { getFirstColor(), getSecondColor() });
		if (drawable != null) {
			// Only the gradient gets the alpha; the image layer added below keeps its own opacity.
			drawable.setAlpha(ColorUtils.alphaToInt(getAlpha()));
		}
		if (nine != null && drawable != null) {
			// Layers draw in array order, so the gradient is underneath and the image on top.
			drawable = new LayerDrawable(new Drawable[] { drawable, nine });
		} else if (drawable == null) {
			drawable = nine;
		}
		return drawable;
	}

	public Drawable getBackground() {
		Drawable nine = App.getNinePatchDrawable(backgroundImagePath);
		Drawable drawable = GradientDrawableFactory.create(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { getFirstColor(), getSecondColor() });
		if (nine != null && drawable != null) {
			drawable = new LayerDrawable(new Drawable[] { drawable, nine });
		} else if (drawable == null) {
			drawable = nine;
		}
		return drawable;
	}

}
