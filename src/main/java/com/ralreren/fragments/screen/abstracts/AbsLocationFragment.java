/*
 * Ties a VisitLocationHelper to the fragment's view lifecycle. The helper is created in
 * onCreateView with the subclass's isEditable answer, resumed and paused together with the
 * fragment, and dropped when the view is destroyed.
 */
package com.ralreren.fragments.screen.abstracts;

import android.os.Bundle;

import com.ralreren.fragments.FragmentScreen;
import com.ralreren.utilities.helpers.VisitLocationHelper;
import com.ralreren.utilities.listeners.HideKeyboardListener;

public abstract class AbsLocationFragment extends FragmentScreen {

    private VisitLocationHelper visit_location_helper;

    protected AbsLocationFragment() {
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        this.visit_location_helper = new VisitLocationHelper(this.controller, this.isEditable());
    }

    @Override
    public void onResume() {
        super.onResume();

        this.visit_location_helper.onResumeWithPermissions(controller);
    }

    @Override
    public void onPause() {
        super.onPause();

        this.visit_location_helper.onPause(this.controller);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while layout_wrapper still exists, before the superclass tears the
        // view down.
        HideKeyboardListener.hideKeyboard(this.layout_wrapper);

        this.visit_location_helper = null;
        super.onDestroyView();
    }

    /**
     * Read once per view creation, when the location helper is built.
     */
    protected abstract boolean isEditable();
}
