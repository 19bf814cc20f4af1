/*
 * Describes how one entry of a list or grid is drawn and what it does: minimum height, icon width
 * and mode, alignment, custom layout, separator, backgrounds, title and subtitle fonts, and a list
 * of actions. All of these are read from an item XML element that accepts both camelCase and
 * hyphenated names. applyBackground turns the background settings into a Drawable for a view. The
 * getters supply fallbacks when a part was not configured: black text, sizes 20 and 15, and a dark
 * grey separator.
 */
package com.zalvovo.app.initialisation;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.actions.AbstractAction;
import com.zalvovo.app.persistance.model.actions.ActionFactory;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;

import java.util.ArrayList;

public class Item {
	
	public ArrayList<AbstractAction> actions = new ArrayList<AbstractAction>();
	
	/**
	 * -1 means no height was configured; getHeight returns it unchanged, so a negative result
	 * means unset.
	 */
	private int minheight = -1;
	public Integer iconWidth;
	public IconMode iconMode;
	public Align align;
	public String customLayout;
	public Background separator;
	public Arrow arrow;
	
	public Background background;
	public Background selectedBackground;

	/**
	 * Font of the title 
	 */
	public Font titleFont;
	/**
	 * Font for subtitle
	 */
	public Font subtitleFont;

	/**
	 * This Item constructor fills the item object by reading all values from the xmlItem element.
	 * @param xmlItem - The element that contains all parameters for an item
	 * @param parent - The frame the item's actions belong to
	 */
	public Item(XmlElement xmlItem, AbstractFrame parent) {
		if (xmlItem != null){
			String temp = xmlItem.getAttribute("height", "minHeight", "min-height");
			// Height and icon width are given in unscaled units and densitised here; a non-integer
			// value makes Integer.valueOf throw.
			if(temp != null) this.minheight = App.densitised(Integer.valueOf(temp));
			temp = xmlItem.getAttribute("iconWidth", "icon-width");
			if(temp != null) this.iconWidth = App.densitised(Integer.valueOf(temp));
			temp = xmlItem.getAttribute("iconMode", "icon-mode");
			if(temp != null) this.iconMode = IconMode.getIconMode(temp);
			temp = xmlItem.getAttribute("align");
			if(temp != null) this.align = Align.getAlignment(temp);
			temp = xmlItem.getAttribute("layout");
			if(temp != null) this.customLayout = temp;
			
			// scan for separator tag
			XmlElement backgroundElement = xmlItem.getXmlElement("separator");
			if(backgroundElement != null) this.separator = new Background(backgroundElement);
			
			backgroundElement = xmlItem.getXmlElement("background");
			if (backgroundElement != null) this.background = new Background(backgroundElement);
			backgroundElement = xmlItem.getXmlElement(new String[]{"selectedBackground", "selected-background"});
			if (backgroundElement != null) this.selectedBackground = new Background(backgroundElement);

			XmlElement fontElement = xmlItem.getXmlElement(new String[]{"titleFont", "title-font"});
			if (fontElement != null) this.titleFont = new Font(fontElement);
			fontElement = xmlItem.getXmlElement(new String[]{"subtitleFont", "subtitle-font"});
			if (fontElement != null) this.subtitleFont = new Font(fontElement);

			XmlElement actionsElement = xmlItem.getXmlElement("actions");
			if (actionsElement != null) {
                // The actions element is handed to ActionFactory together with the parent frame.
                // With a null xmlItem or no actions element, the list stays empty.
                actions.addAll(ActionFactory.createActions(actionsElement, parent));

            }
		}
	}
	
	public Item() {
	}

	/**
	 * Copies every style field by reference, so the copy shares its Background, Arrow and Font
	 * objects with the origin; actions are not copied and start empty.
	 */
	public Item(Item origin) {
		this.minheight = origin.minheight;
		this.iconWidth = origin.iconWidth;
		this.iconMode = origin.iconMode;
		this.align = origin.align;
		this.customLayout = origin.customLayout;
		this.separator = origin.separator;
		this.background = origin.background;
		this.selectedBackground = origin.selectedBackground;
		this.arrow = origin.arrow;
		this.titleFont = origin.titleFont;
		this.subtitleFont = origin.subtitleFont;
	}

	/**
	 * Applies a background image to a given View
	 * @param view - The view the background is applied to
	 */
	public void applyBackground(View view) {
		if (background != null) {
			Drawable bg = null;
			// An image resource takes priority; colours are used only when there is no image path
			// or the lookup returns no drawable.
			if (background.backgroundImagePath != null){
				bg = App.getDrawableResource(background.backgroundImagePath);
			}
			if (bg == null){
				if (background.color != null) {
					int firstColor = ColorUtils.colorFrom(background.color, background.getAlpha());
					// With no second colour, the gradient runs from the first colour to itself,
					// which gives a flat fill.
					int secondColor = firstColor;
					if (background.scndColor != null) secondColor = ColorUtils.colorFrom(background.scndColor, background.getAlpha());

					GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
							new int[]{firstColor, secondColor});
					// Each colour already carries the background alpha, and the drawable's own
					// alpha is set on top of that. A separately built selected drawable gets only
					// the per-colour alpha.
					drawable.setAlpha(ColorUtils.alphaToInt(background.getAlpha()));
					GradientDrawable selected = drawable;
					// use gradient for selection
					if (selectedBackground != null && selectedBackground.color != null) {
						firstColor = ColorUtils.colorFrom(selectedBackground.color, selectedBackground.getAlpha());
						secondColor = firstColor;
						if (selectedBackground.scndColor != null)
							secondColor = ColorUtils.colorFrom(selectedBackground.scndColor, selectedBackground.getAlpha());
						selected = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[]{firstColor, secondColor});
					}
					// StateListDrawable uses the first entry whose state set matches, so a
					// selected view shows the selection gradient before the unfocused and
					// unselected entries are checked. Without a selected background colour, the
					// same drawable is used in every state.
					StateListDrawable stateList = new StateListDrawable();
					stateList.addState(new int[]{android.R.attr.state_selected}, selected);
					stateList.addState(new int[]{-android.R.attr.state_focused}, drawable);
					stateList.addState(new int[]{-android.R.attr.state_selected}, drawable);
					bg = stateList;
				} else {
					if (background.color != null && background.scndColor != null) {
						int firstColor = ColorUtils.colorFrom(background.color, background.getAlpha());
						int secondColor = ColorUtils.colorFrom(background.scndColor, background.getAlpha());
						GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
								new int[]{firstColor, secondColor});
						if (selectedBackground != null && selectedBackground.color != null && selectedBackground.scndColor != null) {
							StateListDrawable states = new StateListDrawable();
							GradientDrawable selectedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
									new int[]{ColorUtils.colorFrom(background.color, background.getAlpha()), ColorUtils.colorFrom(background.scndColor, background.getAlpha())});
							states.addState(new int[]{-android.R.attr.state_pressed, -android.R.attr.state_focused}, drawable);
							states.addState(new int[]{android.R.attr.state_pressed}, selectedDrawable);
							states.addState(new int[]{android.R.attr.state_focused}, selectedDrawable);
							bg = states;
						}
						else bg = drawable;
					} else if (background.color != null) {
						bg = new ColorDrawable(ColorUtils.colorFrom(background.color, background.getAlpha()));
					}
				}
			}
			// Called even when no drawable was built, which leaves that case to
			// App.applyBackground.
			App.applyBackground(view, bg);
		}
	}

	public int getTitleFontColor() {
		return titleFont != null ? titleFont.getColor() : Color.BLACK;
	}

	public int getSubtitleFontColor() {
		return subtitleFont != null ? subtitleFont.getColor() : Color.BLACK;
	}

	public Float getTitleFontSize() {
		// Fallback sizes are 20 for the title and 15 for the subtitle when no font element was
		// given.
		return titleFont != null ? titleFont.getSize() : 20f;
	}

	public Float getSubtitleFontSize() {
		return subtitleFont != null ? subtitleFont.getSize() : 15f;
	}

	public int getTitleFontStyle() {
		return titleFont != null ? titleFont.getStyle() : Typeface.NORMAL;
	}

	public int getSubtitleFontStyle() {
		return subtitleFont != null ? subtitleFont.getStyle() : Typeface.NORMAL;
	}

	public Drawable getSeparator() {
		Drawable result = null;

		// Falls back to dark grey both when there is no separator and when the separator yields no
		// drawable.
		if(separator != null) result = separator.getBackgroundWithAlpha();
		if(result == null) result = new ColorDrawable(Color.DKGRAY);

		return result;
	}

	public Drawable getSeparatorColor() {
		Drawable result = null;

		// Only the separator's first colour is used; a second colour or an image is ignored here.
		if(separator != null) result = new ColorDrawable(separator.getFirstColor());
		else result = new ColorDrawable(Color.DKGRAY);

		return result;
	}

	public int getHeight() {
		return minheight;
	}
}
