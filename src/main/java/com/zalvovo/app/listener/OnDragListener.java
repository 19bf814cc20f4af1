package com.zalvovo.app.listener;

import java.util.ArrayList;

public interface OnDragListener {

    /**
     * Interface fields are implicitly public static final, so every implementer shares this one
     * list.
     */
    ArrayList<OnDragListener> listener = new ArrayList<OnDragListener>();

    /**
     * Called on drag
     * @param offset offset of dragged view
     */
    void onDragListener(int offset);
}
