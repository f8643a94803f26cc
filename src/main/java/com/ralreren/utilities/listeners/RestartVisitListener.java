/*
 * Asks the user to confirm restarting a visit and, for any button, pops TheActivity's back stack
 * using the name from VisitFragment.class.toString().
 */
package com.ralreren.utilities.listeners;

import android.content.DialogInterface;

import com.ralreren.R;
import com.ralreren.TheActivity;
import com.ralreren.fragments.screen.VisitFragment;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;

public final class RestartVisitListener implements DialogInterface.OnClickListener {
    private final TheActivity activity;

    public RestartVisitListener(final TheActivity activity_) {
        activity = activity_;
    }

    /**
     * Passes the restart text and this listener to SA.alert, so onClick runs when that alert's
     * button is pressed.
     */
    public final void show() {
        SA.alert(activity, SC.res.getString(R.string.ad_visit_restart), this);
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        activity.popBackStack(VisitFragment.class.toString());
    }
}
