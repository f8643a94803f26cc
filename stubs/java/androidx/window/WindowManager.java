/*
 * Stand-in for androidx.window.WindowManager, which the served androidx.window 1.0.0 no longer
 * has: it is made for the activity behind a context and hands the window metrics query on to that
 * version's WindowMetricsCalculator.
 */
package androidx.window;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

public class WindowManager {

    private final Activity activity;

    /** The context must be an activity or wrap one (a view's context, for example). */
    public WindowManager(final Context context) {
        Context current = context;
        while (!(current instanceof Activity) && current instanceof ContextWrapper) {
            current = ((ContextWrapper) current).getBaseContext();
        }
        if (!(current instanceof Activity)) {
            throw new IllegalArgumentException("the context is not associated with an activity: " + context);
        }
        activity = (Activity) current;
    }

    /** The bounds the activity's window has now. */
    public WindowMetrics getCurrentWindowMetrics() {
        return WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity);
    }
}
