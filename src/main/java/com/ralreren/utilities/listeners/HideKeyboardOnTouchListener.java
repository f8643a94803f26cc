/*
 * Touch listener that hides the soft keyboard when a finger goes down on the view, then returns
 * false so the view still handles the touch.
 */
package com.ralreren.utilities.listeners;

import android.view.MotionEvent;
import android.view.View;

public final class HideKeyboardOnTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            HideKeyboardListener.hideKeyboard(v);
        return false; //hides keyboard, but does not catch the click
    }
}
