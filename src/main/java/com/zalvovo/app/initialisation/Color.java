/*
 * Holds one or two colour strings with their alphas, read either from explicit values or from an
 * XML element's color, scndColor, alpha and scndAlpha attributes, each passed through ColorUtils
 * checks. getFirstColor and getSecondColor turn them into packed ints via ColorUtils.colorFrom.
 * The second one falls back to the first colour and to the main alpha when its own values are
 * unset.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;

public class Color {

	protected String color = null;
	protected String scndColor;
	/**
	 * Defaults to fully opaque. getAlpha and setAlpha replace any value outside 0..1 with 1, not
	 * with the nearest bound, so 1.5 and -0.2 both become 1.
	 */
	private float alpha = 1f;
	protected Float scndAlpha;

	public Color() {
		super();
	}

	public Color(String color, String scndColor, Float alpha, Float scndAlpha) {
		String tmp = ColorUtils.checkColor(color);
		if (tmp != null)
			this.color = tmp;
		if (scndColor != null) {
			tmp = ColorUtils.checkColor(scndColor);
			if (tmp != null)
				this.scndColor = tmp;
		}
		Float tmp2 = ColorUtils.checkAlpha(alpha);
		if (tmp2 != null)
			this.alpha = tmp2;
		if (scndAlpha != null) {
			tmp2 = ColorUtils.checkAlpha(scndAlpha);
			if (tmp2 != null)
				this.scndAlpha = tmp2;
		}

	}



	public Color(XmlElement xml) {
		super();

		if (xml != null && xml.attributes != null) {
			for (XmlAttribute att : xml.attributes) {
				if ("color".equals(att.id))
					this.color = ColorUtils.checkColor(att.value);
				else if ("scndColor".equals(att.id))
					this.scndColor = ColorUtils.checkColor(att.value);
				else if ("alpha".equals(att.id))
					this.alpha = ColorUtils.checkAlpha(Float.parseFloat(att.value));
				else if ("scndAlpha".equals(att.id))
					this.scndAlpha = ColorUtils.checkAlpha(Float.parseFloat(att.value));
			}
		}
	}

	public float getAlpha() {
		if (alpha < 0) alpha = 1f;
		if (alpha > 1) alpha = 1f;
		return alpha;
	}

	public void setAlpha(float alpha) {
		if (alpha < 0) alpha = 1f;
		if (alpha > 1) alpha = 1f;
		this.alpha = alpha;
	}

	public int getFirstColor() {
		return ColorUtils.colorFrom(color, getAlpha());
	}

	public int getSecondColor() {
		return ColorUtils.colorFrom(scndColor != null ? scndColor : color, scndAlpha != null ? scndAlpha : getAlpha());
	}

}
