/*
 * Touch listener for an AppCompatEditText inside a NestedScrollView, letting the field scroll its
 * own text when it holds more lines than it shows.
 */
package com.ralreren.utilities.listeners;

import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.widget.NestedScrollView;

public class InterruptNestedScrollTouchListener implements View.OnTouchListener {
    private NestedScrollView scroll_view;

    public InterruptNestedScrollTouchListener(final NestedScrollView scroll_view_) {
        scroll_view = scroll_view_;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent e) {
        // Only then, on press and release, is the scroll view asked not to intercept; every event
        // still goes to the field's own onTouchEvent, whose result is returned.
        if (((AppCompatEditText) v).getLineCount() > ((AppCompatEditText) v).getMaxLines()) {
            final int action;

            action = e.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
                scroll_view.requestDisallowInterceptTouchEvent(true);
        }
        return v.onTouchEvent(e);
    }
}
