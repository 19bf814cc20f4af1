package com.zalvovo.app.listener;

/**
 * The return value tells the caller whether this listener handled the menu press.
 */
public interface OnMenuButtonPressedListener {

    /**
     * This method is called on menu button pressed
     * @return true, if listener processed the event
     */
    boolean onMenuButtonPressed();
}
