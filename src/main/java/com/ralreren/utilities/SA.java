/*
 * Builds two pieces of UI: a progress bar centered by FrameLayout parameters, and a non-cancelable
 * AlertDialog. Each shorter alert overload forwards to a longer one and fills in defaults: no
 * listeners, the ok and cancel string resources, and no fragment. The seven-argument version is
 * the one that builds and shows the dialog. When a FragmentWrapper is passed, its alert_dialog
 * field holds the dialog from creation until it is dismissed.
 */
package com.ralreren.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.ralreren.R;
import com.ralreren.fragments.FragmentWrapper;

public final class SA
{

    /**
     * Returns Progress Bar in the middle
     */
    public static final View getLoadingView(final Context c)
    {
        final ProgressBar pb_loading = new ProgressBar(c);
        // These are FrameLayout parameters, so the centering gravity takes effect only when the
        // view is added to a FrameLayout.
        final FrameLayout.LayoutParams fl_lp_loading = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fl_lp_loading.gravity = Gravity.CENTER;
        pb_loading.setLayoutParams(fl_lp_loading);

        return pb_loading;
    }

    /**
     * Shows AlertDialog with message only
     */
    public static final void alert(final Context c, final String message)
    {
        // Gives a single-button dialog, because the null cancel listener suppresses the negative
        // button further down the chain.
        alert(c, message, null, null);
    }

    /**
     * Shows AlertDialog with message and ok button click listener
     */
    public static final void alert(final Context c, final String message, final DialogInterface.OnClickListener ok_listener)
    {
        alert(c, message, ok_listener, null);
    }

    /**
     * Shows AlertDialog with message, ok button listener and cancel button click listener
     */
    public static final void alert(final Context c, final String message, final DialogInterface.OnClickListener ok_listener,
                                   final DialogInterface.OnClickListener cancel_listener)
    {
        alert(c, message, ok_listener, cancel_listener, null);
    }

    /**
     * Keeps the default ok and cancel labels but ties the dialog to fragment.
     */
    public static final void alert(final Context c, final String message, final DialogInterface.OnClickListener ok_listener,
                                   final DialogInterface.OnClickListener cancel_listener, final FragmentWrapper fragment)
    {
        alert(c, message, ok_listener, cancel_listener, R.string.ok, R.string.cancel, fragment);
    }

    /**
     * Custom button labels with no fragment tracking.
     */
    public static final void alert(final Context c, final String message, final DialogInterface.OnClickListener ok_listener,
                                   final DialogInterface.OnClickListener cancel_listener, final int ok_text_id, final int cancel_text_id)
    {
        alert(c, message, ok_listener, cancel_listener, ok_text_id, cancel_text_id, null);
    }

    public static final void alert(final Context c, final String message, final DialogInterface.OnClickListener ok_listener,
                                   final DialogInterface.OnClickListener cancel_listener, final int ok_text_id,
                                   final int cancel_text_id, final FragmentWrapper fragment)
    {
        final AlertDialog.Builder b = new AlertDialog.Builder(c, R.style.AlertDialog);
        // The positive button is always added; with a null listener a click simply closes the
        // dialog.
        b.setMessage(message).setPositiveButton(ok_text_id, ok_listener);
        // Without a cancel listener no negative button is added, so cancel_text_id is ignored in
        // that case.
        if (cancel_listener != null)
            b.setNegativeButton(cancel_text_id, cancel_listener);

        // Back presses and touches outside do not close the dialog; only its buttons do.
        b.setCancelable(false);

        final AlertDialog alert = b.create();
        if (fragment != null)
        {
            // Set before show and cleared by the dismiss listener. If a second dialog is shown for
            // the same fragment, it overwrites the field, and dismissing the first one then clears
            // it.
            fragment.alert_dialog = alert;
            alert.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public final void onDismiss(final DialogInterface dialog_interface)
                {
                    fragment.alert_dialog = null;
                }
            });
        }

        alert.show();
    }
}
