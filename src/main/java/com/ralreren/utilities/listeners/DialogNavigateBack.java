/*
 * Dialog click listener that ignores which button was pressed and always calls the Controller's
 * forced back navigation, onBackPressedForced rather than onBackPressed.
 */
package com.ralreren.utilities.listeners;

import android.content.DialogInterface;

import com.ralreren.Controller;

public final class DialogNavigateBack implements DialogInterface.OnClickListener {
    private Controller controller;

    public DialogNavigateBack(final Controller controller_) {
        controller = controller_;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        controller.onBackPressedForced();
    }
}
