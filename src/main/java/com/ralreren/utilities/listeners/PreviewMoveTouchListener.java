/*
 * Touch listener for a preview that consumes every touch event, so the view's own touch handling
 * never runs, and on release shows a short notice at most once per two seconds.
 */
package com.ralreren.utilities.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ralreren.R;

public final class PreviewMoveTouchListener implements View.OnTouchListener {
    private Context context;
    private long last_toast_show_timestamp;

    public PreviewMoveTouchListener(final Context context_) {
        last_toast_show_timestamp = 0L;
        context = context_;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The timestamp starts at 0, so the first release always shows it; a release 1500 ms
            // after the last notice is skipped, one 2100 ms after shows it again.
            if (System.currentTimeMillis() - last_toast_show_timestamp > 2000L) {
                Toast.makeText(context, R.string.tst_poll_preview, Toast.LENGTH_SHORT).show();
                last_toast_show_timestamp = System.currentTimeMillis();
            }
        }
        return true;
    }
}
