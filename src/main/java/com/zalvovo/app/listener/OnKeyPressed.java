package com.zalvovo.app.listener;

/**
 * checkConditions gates onKeyPressed. onKeyPressed returning true stops the key from reaching
 * other listeners.
 */
public interface OnKeyPressed {

    /**
     * Checks if conditions are met to call {@link #onKeyPressed(int)}
     *
     * @param keyCode KeyCode of the pressed key
     * @return true, if conditions are met and {@link #onKeyPressed(int)} can be executed
     */
    public boolean checkConditions(int keyCode);

    /**
     * Called on softkey pressed
     *
     * @param keyCode KeyCode of the pressed key
     * @return true, iff keyEvent was consumed and should not be forwarded to other listeners
     */
    public boolean onKeyPressed(int keyCode);
}
