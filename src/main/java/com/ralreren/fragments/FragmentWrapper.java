/*
 * Base fragment that owns a LayoutAnimationWrapper root, an AsyncJobManager and an optional alert
 * dialog for the lifetime of its view, and lets one child fragment at a time be shown as overlay
 * content. The final framework onCreateView runs the chained setup, then initDimView, then
 * createLayout, and subclasses hook into each step. Overlay state lives in the arguments Bundle:
 * ACTIVE_FRAGMENT_TAG equals the fragment's own tag when nothing is shown and the child's tag
 * otherwise, and DIM records whether the dimmer is visible, so both survive view recreation. Back
 * presses go to shown content first, then to onBackPressed, then to the back stack.
 */
package com.ralreren.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralreren.R;
import com.ralreren.TheActivity;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.async.AsyncJobManager;
import com.ralreren.utilities.helpers.PermissionsHelper;
import com.ralreren.views.LayoutAnimationWrapper;

public abstract class FragmentWrapper extends Fragment {

    public static class ArgsNames {
        public static final String DIM = "~";
        // fragment id
        public static final String ID = "!";
        // tag of the fragment currently shown as content
        private static final String ACTIVE_FRAGMENT_TAG = "@";
    }

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside attachment.
     */
    public TheActivity controller;
    public AsyncJobManager job_manager;
    public AlertDialog alert_dialog;

    protected LayoutAnimationWrapper layout_wrapper;
    /**
     * True from onCreate until the view is set up, and again after onDestroyView;
     * createLayoutSignal checks it.
     */
    protected boolean destroyed_view;
    private View dimmer;

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        controller = (TheActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No view exists yet, so signals arriving before onCreateView do not build a layout.
        destroyed_view = true;
    }

    public void onCreateView(Bundle savedInstanceState) {
        onCreateView(savedInstanceState, new LayoutAnimationWrapper(controller));
    }

    public void onCreateView(Bundle savedInstanceState, LayoutAnimationWrapper layout_wrapper) {
        onCreateView(savedInstanceState, layout_wrapper, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Every overload funnels here. The root gets a freshly generated id so showContent(frag) can
     * use it as the container, and initArguments runs last, once per view creation.
     */
    public void onCreateView(Bundle savedInstanceState, LayoutAnimationWrapper layout_wrapper, FrameLayout.LayoutParams params) {
        job_manager = new AsyncJobManager();
        destroyed_view = false;
        alert_dialog = null;
        this.layout_wrapper = layout_wrapper;
        layout_wrapper.setLayoutParams(params);
        layout_wrapper.setId(View.generateViewId());
        initArguments();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: setup creates layout_wrapper and the argument defaults, initDimView adds
        // the dimmer to that root, and createLayout then fills it.
        PermissionsHelper.validatePermissionsAndVersionUpdate(controller);
        onCreateView(savedInstanceState);
        initDimView(layout_wrapper);
        createLayout();
        return layout_wrapper;
    }

    @Override
    public final void onDetach() {
        controller = null;
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // Release everything tied to the view
        job_manager.cancelJobs();
        // job_manager and layout_wrapper stay null until the next onCreateView; destroyed_view is
        // the flag createLayoutSignal uses to tell.
        job_manager = null;
        destroyed_view = true;
        layout_wrapper = null;
        if (alert_dialog != null) {
            alert_dialog.dismiss();
            alert_dialog = null;
        }
        if (controller.menu != null) {
            controller.menu.hideSearchNoTrigger(true);
        }
        super.onDestroyView();
    }

    /**
     * Keeps any value already in the Bundle and otherwise sets DIM to false and the active tag to
     * this fragment's own tag, meaning no content is shown. getArguments must be non-null here, so
     * every fragment needs arguments before its view is created.
     */
    protected void initArguments() {
        Bundle args = getArguments();
        args.putBoolean(ArgsNames.DIM, args.getBoolean(ArgsNames.DIM, false));
        args.putString(ArgsNames.ACTIVE_FRAGMENT_TAG, args.getString(ArgsNames.ACTIVE_FRAGMENT_TAG, tag()));
    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Returns true when the press was consumed. With content shown, the child is asked first,
     * recursively, and hidden only if it declines; the press counts as consumed even if the child
     * fragment is not found.
     */
    public final boolean dispatchOnBackPressed() {
        FragmentManager manager = fragmentManager();
        if (isAnyContentShown()) {
            FragmentWrapper frag = (FragmentWrapper) manager.findFragmentByTag(getArguments().getString(ArgsNames.ACTIVE_FRAGMENT_TAG));
            if (frag != null) {
                // let the shown content handle back first, otherwise hide it
                if (!frag.dispatchOnBackPressed()) {
                    hideContent();
                }
            }
            return true;
        } else if (onBackPressed()) {
            return true;
        } else if (manager.getBackStackEntryCount() != 0) { // finally pop the back stack if it has entries
            navigateBack();
            return true;
        }
        return false;
    }

    /**
     * Shown content needs a tag different from this fragment's, because isAnyContentShown compares
     * the active tag against it.
     */
    protected String tag() {
        return "";
    }

    //===================================
    // ========== DIMMING STUFF ==========
    // ===================================

    public void showContent(FragmentWrapper frag) {
        // Uses the root itself as the container, then fades in the dimmer, whose click listener
        // hides the content again.
        showContent(frag, layout_wrapper.getId());
        dim();
    }

    /**
     * Attaches the fragment to the given container and adds it to the back stack
     * @param frag fragment to attach to container
     * @param id id of view that will hold the fragment
     */
    protected void showContent(FragmentWrapper frag, int id) {
        Bundle args = getArguments();
        // Hide any content that is currently shown
        if (!tag().equals(args.getString(ArgsNames.ACTIVE_FRAGMENT_TAG))) {
            hideContent();
        }
        // Recorded before the transaction is committed, so isAnyContentShown turns true at once
        // even though the commit runs later.
        args.putString(ArgsNames.ACTIVE_FRAGMENT_TAG, frag.tag());
        // Assign a new fragment id
        frag.getArguments().putInt(ArgsNames.ID, controller.getNextFragId());
        FragmentTransaction transaction = fragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.show_content, R.anim.hide_content, R.anim.show_content, R.anim.hide_content);
        // Add the fragment to the container and to the back stack
        transaction.add(id, frag, frag.tag());
        transaction.addToBackStack(frag.tag());
        // Commit the transaction
        transaction.commitAllowingStateLoss();
    }

    public void hideContent() {
        if (isAnyContentShown()) {
            navigateBack();
        }
    }

    /**
     * Removes the currently shown content and undims
     */
    private void navigateBack() {
        FragmentManager manager = fragmentManager();
        Bundle args = getArguments();
        // Pop the back stack when resumed, otherwise remove the fragment directly
        if (controller.resumed) {
            manager.popBackStack();
        } else {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(manager.findFragmentByTag(args.getString(ArgsNames.ACTIVE_FRAGMENT_TAG)));
            transaction.commitAllowingStateLoss();
        }
        // The reset and undim happen in both branches, so the fragment reports no content as soon
        // as this returns.
        args.putString(ArgsNames.ACTIVE_FRAGMENT_TAG, tag());
        undim();
    }

    public final boolean isAnyContentShown() {
        return !tag().equals(getArguments().getString(ArgsNames.ACTIVE_FRAGMENT_TAG));
    }

    protected void createLayout() {

    }

    protected void createLoadingLayout() {
        layout_wrapper.removeAllViews();
        layout_wrapper.addView(SA.getLoadingView(controller));
    }

    /**
     * Lets async callbacks rebuild the layout only while a view exists.
     */
    protected void createLayoutSignal() {
        if (!destroyed_view) {
            createLayout();
        }
    }

    // ===================================
    // ======= OTHER QOL FUNCTIONS =======
    // ===================================

    public final FragmentManager fragmentManager() {
        // Screens live in the manager that holds them; any other wrapper places its content in its
        // child manager, so nested content stays inside its parent.
        return this instanceof FragmentScreen ? getFragmentManager() : getChildFragmentManager();
    }

    // ===================================
    // ========== DIMMING STUFF ==========
    // ===================================

    public final void dim() {
        // A clickable dimmer intercepts touches on the views behind it, and a click on it hides
        // the content.
        dimmer.setClickable(true);
        dimmer.animate().alpha(1).start();
        getArguments().putBoolean(ArgsNames.DIM, true);
    }

    public final void undim() {
        dimmer.setClickable(false);
        dimmer.animate().alpha(0).start();
        getArguments().putBoolean(ArgsNames.DIM, false);
    }

    /**
     * The dimmer is tagged with the DIM key and starts transparent and unclickable; a saved DIM
     * flag restores it at once, without animation.
     */
    protected void initDimView(LayoutAnimationWrapper layout_wrapper) {
        dimmer = new View(controller);
        dimmer.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
        dimmer.setAlpha(0f);
        dimmer.setBackgroundColor(SC.Color.BLACK_20);
        dimmer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideContent();
            }
        });
        dimmer.setClickable(false);
        dimmer.setTag(ArgsNames.DIM);
        layout_wrapper.addView(dimmer);
        if (getArguments().getBoolean(FragmentWrapper.ArgsNames.DIM)) {
            restoreDimStateToView(dimmer, SC.Color.BLACK_20);
        }
    }

    /**
     * Sets alpha directly instead of animating, since it is used while views are being rebuilt.
     */
    protected static void restoreDimStateToView(View dimmer, int transparent_color) {
        dimmer.setClickable(true);
        dimmer.setAlpha(1);
        dimmer.setBackgroundColor(transparent_color);
    }

}
