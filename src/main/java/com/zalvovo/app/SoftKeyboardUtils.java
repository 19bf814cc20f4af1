/*
 * Guesses whether the soft keyboard is open by comparing the content view's height with the root
 * view's height on every global layout pass. It fires open or close events to a static list of
 * listeners, once per change of state. A separate helper hides the keyboard for a given window
 * token.
 */
package com.zalvovo.app;

import android.content.Context;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.zalvovo.app.activities.MainFragmentActivity;

import java.util.ArrayList;

public class SoftKeyboardUtils {

    public interface SoftKeyboardListener {
        void onSoftKeyboardOpened();

        void onSoftKeyboardClosed();
    }

    /**
     * One list shared by every activity. Listeners are called in the order they were added, and
     * one added twice is called twice. They stay referenced until removed.
     */
    private static ArrayList<SoftKeyboardListener> listener = new ArrayList<>();

    public static void addSoftKeyboardListener(SoftKeyboardListener listener) {
        SoftKeyboardUtils.listener.add(listener);
    }

    public static void removeSoftKeyboardListener(SoftKeyboardListener listener) {
        SoftKeyboardUtils.listener.remove(listener);
    }

    /**
     * Every call attaches another layout listener with its own state. Call it once per activity,
     * or events will fire repeatedly.
     */
    public static void activateSoftKeyboardListener(FragmentActivity activity) {

        final View activityRootView = activity.findViewById(android.R.id.content);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The two flags make each transition fire only once. Both start false, so the first
            // layout pass always reports a close.
            private boolean softKeyboardOpened = false;
            private boolean softKeyboardClosed = false;
            private int height = 0;

            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                // The first height difference seen becomes the baseline, such as the space taken
                // by system bars. If that first difference is 0, the baseline stays unset and the
                // next pass sets it.
                if (height == 0) {
                    height = heightDiff;
                }

                // Example: with a baseline of 100, a keyboard that pushes the difference to 900
                // fires "opened". Returning to 100 or less fires "closed".
                if (heightDiff > height && !softKeyboardOpened) {
                    softKeyboardOpened = true;
                    softKeyboardClosed = false;

                    for (SoftKeyboardListener listener : SoftKeyboardUtils.listener) {
                        listener.onSoftKeyboardOpened();
                    }

                } else if (heightDiff <= height && !softKeyboardClosed) {
                    softKeyboardOpened = false;
                    softKeyboardClosed = true;

                    for (SoftKeyboardListener listener : SoftKeyboardUtils.listener) {
                        listener.onSoftKeyboardClosed();
                    }
                }
            }
        });
    }

    /**
     * Does nothing if either argument is null. The flag 0 sets no hide options.
     */
    public static void close(MainFragmentActivity activity, IBinder windowToken) {
        if (activity != null && windowToken != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(windowToken, 0); //hide keyboard
        }
    }
}
