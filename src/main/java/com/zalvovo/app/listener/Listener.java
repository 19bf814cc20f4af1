package com.zalvovo.app.listener;

/**
 * Generic callback; T is the type of whatever fires the callback.
 */
public interface Listener<T> {

    /**
     * Override this method to do stuff when callback is fired
     * @param callbackSender sender of the callback
     */
    void onCallback(T callbackSender);
}
