/*
 * Extends a Canvas with drawing settings parsed from the XML element's attributes: stroke colour,
 * densitised line width, output file name and a load flag. It forces the draw layout, and
 * applyValues copies the colour and width onto a DrawingView.
 */
package com.zalvovo.app.initialisation;

import com.zalvovo.app.App;
import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.views.DrawingView;

public class Draw extends Canvas {
	public String color = "#000000";
	public float lineWidth = App.densitised(4f);
	public String filename = "drawing.jpg";
	public boolean loadOnCreate = false;
	
	
	public Draw(XmlElement xml) {
		super(xml);
		setLayout(Layout.LAYOUT_DRAW);
		if (xml != null && xml.attributes != null){
			for (XmlAttribute att : xml.attributes){
				if ("lineWidth".equals(att.id)) {
					// The attribute is in unscaled units; densitised scales it the same way as the
					// default of 4.
					lineWidth = App.densitised(Float.parseFloat(att.value));
					continue;
				}		
				if ("filename".equals(att.id)) {
					filename = att.value;
					continue;
				}		
				if ("loadOnCreate".equals(att.id)) {
					loadOnCreate = Boolean.parseBoolean(att.value);
					continue;
				}
				if ("color".equals(att.id)) {
					color = ColorUtils.checkColor(att.value);
					continue;
				}
			}
		}
	}

	/**
	 * Applies the values of the SAM file to a DrawingView
	 * @param view - The View to apply the properties to
	 */
	public void applyValues(DrawingView view){
		if(view != null) {
			// Passing 1f as alpha makes the stroke opaque, whatever the colour string holds.
			view.setColor(ColorUtils.colorFrom(color, 1f));
			view.setStrokeWidth(lineWidth);
		}
	}
}
