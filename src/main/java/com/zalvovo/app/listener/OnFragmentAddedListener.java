package com.zalvovo.app.listener;

/**
 * This interface is invoked when a {@link com.zalvovo.app.fragments.FullscreenFragment} was added to a {@link android.widget.FrameLayout}
 */
public interface OnFragmentAddedListener {
}
