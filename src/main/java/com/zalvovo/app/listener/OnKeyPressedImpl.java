/*
 * Base for key handlers that accepts a key only if it is among the codes given at construction
 * and, when a fragment was given, only while that fragment reports itself active; subclasses
 * supply onKeyPressed.
 */
package com.zalvovo.app.listener;

import com.zalvovo.app.fragments.MasterFragment;

public abstract class OnKeyPressedImpl implements OnKeyPressed {

    private int[] keyCode;
    private MasterFragment fragment;

    public OnKeyPressedImpl(MasterFragment fragment, int...keyCodes) {
        this.keyCode = keyCodes;
        this.fragment = fragment;
    }

    @Override
    public boolean checkConditions(int keyCode) {
        boolean valid = false;
        for (int validKeyCode : this.keyCode) {
            if (validKeyCode == keyCode) {
                valid = true;
                break;
            }
        }

        if (valid) {
            // A null fragment skips the active check, so the key code alone decides.
            if (fragment != null && !fragment.isActive()) {
                return false;
            }

            return true;
        }

        return false;
    }
}
