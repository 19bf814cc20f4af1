/*
 * Reads title bar settings (logo path, title image path, font and background) from one
 * configuration element. Its getters give fixed defaults when no font is configured. The font can
 * come from any of three child names, checked in a fixed order, and only the first one found is
 * used. A null element leaves every field null, so all font getters return their defaults.
 */
package com.zalvovo.app.initialisation;

import android.graphics.Color;
import android.graphics.Typeface;

import com.zalvovo.app.persistance.model.XmlElement;

public class Titlebar {

	public Font font;
	public Background background;
	public String logoPath;
	public String titleImagePath;

	public Titlebar(XmlElement titlebar) {
		if (titlebar == null) {
			return;
		}

		if (titlebar.attributes != null) {
			String attributeValue;

			// Each path accepts a hyphenated or a camelCase attribute name.
			attributeValue = titlebar.getAttribute("logo-path", "logoPath");
			if (attributeValue != null) {
				logoPath = attributeValue;
			}

			attributeValue = titlebar.getAttribute("title-image-path", "titleImagePath");
			if (attributeValue != null) {
				titleImagePath = attributeValue;
			}
		}

		if (titlebar.children != null) {
			// Only the "font" child is shrunk to three quarters of its size; for example, 24
			// becomes 18. "font-normal" and then "fontNormal" are tried only when "font" is
			// missing, and they keep their size.
			XmlElement font = titlebar.getXmlElement("font");
			if (font != null) {
				this.font = new Font(font);
				this.font.setSize(3f * this.font.getSize() / 4f);
			} else {
				font = titlebar.getXmlElement("font-normal");
				if (font != null) {
					this.font = new Font(font);
				} else {
					font = titlebar.getXmlElement("fontNormal");
					if (font != null) {
						this.font = new Font(font);
					}
				}
			}

			XmlElement background = titlebar.getXmlElement("background");
			if (background != null) {
				this.background = new Background(background);
			}
		}
	}

	public float getFontSize() {
		// Without a font the size is 20, the style is Typeface.NORMAL and the color is black.
		return this.font != null ? this.font.getSize() : 20;
	}

	public int getFontStyle() {
		return this.font != null ? this.font.getStyle() : Typeface.NORMAL;
	}

	public int getFontColor() {
		return this.font != null ? this.font.getColor() : Color.BLACK;
	}

	public void setFont(Font value) {
		this.font = value;
	}

	public String getLogoPath() {
		return this.logoPath;
	}

	public void setLogoPath(String value) {
		this.logoPath = value;
	}

	public String getTitleImagePath() {
		return this.titleImagePath;
	}

	public void setTitleImagePath(String value) {
		this.titleImagePath = value;
	}
}
