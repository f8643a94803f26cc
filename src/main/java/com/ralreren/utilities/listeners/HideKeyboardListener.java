/*
 * Hides the soft keyboard from the window of a given view, both as a click listener and as a
 * NestedScrollView scroll listener, so a tap or any scroll change dismisses it.
 */
package com.ralreren.utilities.listeners;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.widget.NestedScrollView;

public final class HideKeyboardListener implements View.OnClickListener, NestedScrollView.OnScrollChangeListener {
    /**
     * A null view is ignored; otherwise the view's window token tells the input method service
     * which window's keyboard to close.
     */
    public static void hideKeyboard(final View v) {
        if (v == null)
            return;
        InputMethodManager imm;
        imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public final void onClick(final View v) {
        hideKeyboard(v);
    }

    @Override
    public final void onScrollChange(final NestedScrollView v, final int scrollX,
                                     final int scrollY, final int oldScrollX, final int oldScrollY) {
        hideKeyboard(v);
    }
}
