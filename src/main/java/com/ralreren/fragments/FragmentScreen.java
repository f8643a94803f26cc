/*
 * Top-level screen fragment that adds full-screen dimmed overlays on top of FragmentWrapper's
 * in-layout dimming. Content shown through the full variants goes into one of two activity-level
 * containers, and the matching activity background view fades in with a stored translucent color.
 * The arguments Bundle records which background is dimmed, so initDimView can restore it when the
 * view is rebuilt, and hideContent fades both back out. Subclasses define the action bar title,
 * type and icons.
 */
package com.ralreren.fragments;

import android.os.Bundle;
import android.view.View;

import com.ralreren.R;
import com.ralreren.utilities.SC;
import com.ralreren.views.LayoutAnimationWrapper;

public abstract class FragmentScreen extends FragmentWrapper {

    /**
     * Values a subclass returns from getActionBarType.
     */
    public static final int MAIN = 1, BACK = 2, NONE = 3;

    private static final class ArgsNames extends FragmentWrapper.ArgsNames {
        private static final String FULL_DIM = "$", FULL_DIM_PROHIBIT = "#", FULL_DIM_TRANSPARENT_COLOR = "%";
    }

    /**
     * Writes each full-dim key back with its current value or a default, so the Bundle holds all
     * three after the first view creation.
     */
    @Override
    protected final void initArguments() {
        Bundle args = getArguments();
        super.initArguments();
        args.putBoolean(ArgsNames.FULL_DIM, args.getBoolean(ArgsNames.FULL_DIM, false));
        args.putBoolean(ArgsNames.FULL_DIM_PROHIBIT, args.getBoolean(ArgsNames.FULL_DIM_PROHIBIT, false));
        args.putInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR, args.getInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR, 0));
    }

    @Override
    protected final void initDimView(LayoutAnimationWrapper layoutWrapper) {
        Bundle args = getArguments();
        int color = args.getInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR);
        super.initDimView(layoutWrapper);
        if (args.getBoolean(ArgsNames.FULL_DIM)) {
            restoreDimStateToView(controller.full_dim_background, color);
        }
        if (args.getBoolean(ArgsNames.FULL_DIM_PROHIBIT)) {
            restoreDimStateToView(controller.full_dim_undismissible_background, color);
        }
    }

    public abstract String getActionBarTitle();

    public String getActionBarSubtitle() {
        return null;
    }

    public abstract int getActionBarType();

    public final boolean isAnyProhibitContent() {
        return getArguments().getBoolean(ArgsNames.FULL_DIM_PROHIBIT, false);
    }

    public abstract void refreshActionBarIcons();

    @Override
    public final String tag() {
        return SC.FragmentTag.CONTROLLER;
    }

    public final void showContentFull(FragmentWrapper frag) {
        // Storing 0 means showContent paints the full background with color int 0, which in
        // Android's ARGB is fully transparent.
        getArguments().putInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR, 0);
        showContent(frag, R.id.full_dim_container);
    }

    public final void showContentFullWithTransparency(FragmentWrapper frag) {
        showContentFullWithTransparency(frag, SC.Color.BLACK_20);
    }
    
    public final void showContentFullWithTransparency(FragmentWrapper frag, int transparent_color) {
        getArguments().putInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR, transparent_color);
        // Only a fragment whose tag is UNDISMISSIBLE goes to the undismissible container; every
        // other fragment uses the regular full container.
        showContent(frag, frag.tag().equals(SC.FragmentTag.UNDISMISSIBLE) ? R.id.full_dim_undismissible_container : R.id.full_dim_container);
    }

    /**
     * Unlike the base showContent(frag), this path never calls dim(), so the screen's own dimmer
     * is left as is; an id matching neither full container only adds the fragment.
     */
    protected void showContent(FragmentWrapper frag, int id) {
        // Adds the content, then dims the full screen background matching the container
        super.showContent(frag, id);
        Bundle args = getArguments();
        int transparent_color = args.getInt(ArgsNames.FULL_DIM_TRANSPARENT_COLOR);
        if (id == R.id.full_dim_undismissible_container) {
            dimContainer(controller.full_dim_undismissible_background, transparent_color);
            args.putBoolean(ArgsNames.FULL_DIM_PROHIBIT, true);
        } else if (id == R.id.full_dim_container) {
            dimContainer(controller.full_dim_background, transparent_color);
            args.putBoolean(ArgsNames.FULL_DIM, true);
        }
    }

    public String backStackName() {
        return null;
    }

    /**
     * Undims both backgrounds and clears their flags before the base class removes the content, so
     * a rebuilt view restores neither dim.
     */
    @Override
    public final void hideContent() {
        Bundle args = getArguments();
        boolean full_dim = args.getBoolean(ArgsNames.FULL_DIM), full_dim_undismissible = args.getBoolean(ArgsNames.FULL_DIM_PROHIBIT);
        if (full_dim) {
            undimContainer(controller.full_dim_background);
            args.putBoolean(ArgsNames.FULL_DIM, false);
        }
        if (full_dim_undismissible) {
            undimContainer(controller.full_dim_undismissible_background);
            args.putBoolean(ArgsNames.FULL_DIM_PROHIBIT, false);
        }
        super.hideContent();
    }


    private static void dimContainer(View full_dim_background, int full_dim_transparent_color) {
        // A clickable background absorbs touches aimed at the views beneath it.
        full_dim_background.setClickable(true);
        full_dim_background.animate().alpha(1).start();
        full_dim_background.setBackgroundColor(full_dim_transparent_color);
    }

    private static void undimContainer(View full_dim_background) {
        full_dim_background.animate().alpha(0).start();
        full_dim_background.setClickable(false);
    }

}
