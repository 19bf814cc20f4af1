package com.zalvovo.app.listener;

/**
 * This interface is invoked after creation of initial layout and all header/footer are set
 */
public interface OnDrawInitialState {

    /**
     * Takes no arguments; the call only signals that this state was reached.
     */
    void onDrawInitialState();
}
