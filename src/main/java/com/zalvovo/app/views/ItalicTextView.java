/*
 * TextView that records the style passed to setTypeface and, when that style is exactly
 * Typeface.ITALIC, adds a trailing space to text set through setText(String).
 */
package com.zalvovo.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalvovo.app.App;

public class ItalicTextView extends TextView {

    private int style;

    public ItalicTextView(Context context){
        this(context, null);
        // Only this constructor assigns a generated id; inflated instances keep their XML id.
        this.setId(App.generateViewId());
    }

    public ItalicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text){
        super.setText(this.isItalic()? text + " " : text);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        this.style = style;
        super.setTypeface(tf, style);
    }

    public boolean isItalic(){
        // BOLD_ITALIC is not equal to ITALIC, so it gets no padding.
        return (this.style == Typeface.ITALIC);
    }
}
