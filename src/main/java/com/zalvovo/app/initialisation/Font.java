/*
 * Holds text styling (colour string, bold, italic, size) read from an XML element's attributes or
 * given directly, and applies it to a TextView. getStyle folds the two flags into a Typeface style
 * constant. getColor resolves the colour string and defaults to black when no colour was accepted.
 */
package com.zalvovo.app.initialisation;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.zalvovo.app.ColorUtils;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;

public class Font {
	
	enum FontSize {
		LDPI(20),
		MDPI(25),
		HDPI(30),
		XHDI(35);
		
		int size;
		
		FontSize(int size) {
			this.size = size;
		}
		
	}
	
	protected String color;
	protected boolean bold = false;
	protected boolean italic = false;
	protected float size;
	
	
	public Font(XmlElement xml) {
		super();
		
		if (xml != null && xml.attributes != null){
			for (XmlAttribute att : xml.attributes){
				if ("color".equals(att.id)) this.color = ColorUtils.checkColor(att.value);
				else if ("bold".equals(att.id)) this.bold = Boolean.parseBoolean(att.value);
				else if ("italic".equals(att.id)) this.italic = Boolean.parseBoolean(att.value);
				else if ("size".equals(att.id)) this.size = Float.valueOf(att.value);
			}
		}
	}
	
	public Font(String color, boolean bold, boolean italic, Float size) {
	    String tmpColor = ColorUtils.checkColor(color);
	    // A colour rejected by checkColor leaves the field null, which getColor turns into black.
	    if(tmpColor != null) this.color = tmpColor;
	    this.bold = bold;
	    this.italic = italic;
	    if(size != null) this.size = size;
	}

    /**
     * This Method applies all Font properties from the SAM file to a given TextView
     * @param view - The View the style is applied to
     * @return The size of font (float)
     */
	 public float applyProperies(TextView view){
	     float result = 0;

	     if(view != null){
	         view.setTextColor(getColor());
             view.setTypeface(null, getStyle());
             // TextView.setTextSize(float) treats the value as scaled pixels. The same number is
             // returned, or 0 when the view is null.
             view.setTextSize(size);
             result = size;
         }

	     return result;
    }

    public int getStyle() {
        // Example: bold and italic both true give BOLD_ITALIC, only italic gives ITALIC, and
        // neither gives NORMAL.
        return bold & italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD : italic ? Typeface.ITALIC : Typeface.NORMAL;
    }

    public int getColor() {
        return (this.color != null) ? ColorUtils.colorFrom(this.color, 1f) : Color.BLACK;
    }

    public void setColor(String color) {
        this.color = ColorUtils.checkColor(color);
    }

    public Boolean isBold() {
        return this.bold;
    }

    public void setBold(Boolean bold) {
        this.bold = bold;
    }

    public Boolean isItalic() {
        return this.italic;
    }

    public void setItalic(Boolean italic) {
        this.italic = italic;
    }

    public Float getSize() {
        return this.size;
    }

    public void setSize(Float size) {
        this.size = size;
    }
}
