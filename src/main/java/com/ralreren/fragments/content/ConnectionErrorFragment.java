/*
 * Shows a 48dp bar at the bottom saying the connection failed, with a retry button that gives way
 * to a loading indicator while reconnecting. The current state is stored in the arguments bundle
 * under a single key, so it outlives the views, and loadState maps it to which of the two views is
 * visible. A tap on retry switches to connecting and calls NetworkManager.retry. setState lets
 * other code move the bar into either state.
 */
package com.ralreren.fragments.content;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralreren.Controller;
import com.ralreren.R;
import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.network.NetworkManager;
import com.ralreren.views.LayoutAnimationWrapper;

public class ConnectionErrorFragment extends FragmentWrapper implements View.OnClickListener {

    /**
     * The values stored under ArgsNames.STATE. Any other value leaves both views as they were in
     * loadState.
     */
    public static final class State {

        public static final int RETRY = 1;
        public static final int CONNECTING = 2;

    }

    private static final class ArgsNames {

        private static final String STATE = "a";

    }

    /**
     * The bar starts in RETRY and takes the controller's next fragment id, stored under the
     * wrapper's ID key.
     */
    public static final ConnectionErrorFragment newInstance(final Controller controller) {
        final ConnectionErrorFragment fragment = new ConnectionErrorFragment();

        final Bundle args = new Bundle();
        args.putInt(ArgsNames.STATE, State.RETRY);
        args.putInt(FragmentWrapper.ArgsNames.ID, controller.getNextFragId());

        fragment.setArguments(args);
        return fragment;
    }

    private TextView retry_button;
    private View progress_bar;

    @Override
    public void onCreateView(final Bundle savedInstanceState) {
        // Full width and 48dp tall, anchored to the bottom of its container instead of filling it.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SC.DP.DP_48);
        params.gravity = Gravity.BOTTOM;

        super.onCreateView(savedInstanceState, new LayoutAnimationWrapper(controller, LayoutAnimationWrapper.Type.REVERSE), params);
    }

    @Override
    protected final void createLayout() {
        layout_wrapper.removeAllViews();

        final FrameLayout content = new FrameLayout(controller);
        // Gray background with 16dp of horizontal padding; the message sits at the left and the
        // right-hand controls sit at the right inside this padding.
        layout_wrapper.setBackgroundColor(SC.Color.GRAY_112);
        layout_wrapper.setPadding(SC.DP.DP_16, 0, SC.DP.DP_16, 0);
        layout_wrapper.addView(content);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        TextView tv = new TextView(getActivity());
        tv.setText(R.string.connection_problem);
        tv.setTextColor(Color.WHITE);
        tv.setLayoutParams(params);
        content.addView(tv);

        progress_bar = SA.getLoadingView(controller);
        // The cast relies on SA.getLoadingView returning a view that already has
        // FrameLayout.LayoutParams. Only the size and gravity are changed here, which puts the
        // indicator at the right edge, in the same spot as the retry button.
        params = (FrameLayout.LayoutParams) progress_bar.getLayoutParams();
        params.width = params.height = SC.DP.DP_24;
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        content.addView(progress_bar);

        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

        retry_button = new TextView(getActivity());
        retry_button.setText(R.string.retry);
        retry_button.setAllCaps(true);
        retry_button.setLayoutParams(params);
        retry_button.setTextColor(SC.Color.PRIMARY);
        retry_button.setTypeface(null, Typeface.BOLD);
        retry_button.setOnClickListener(this);
        content.addView(retry_button);

        // Applies the stored state to the fresh views, so a bar recreated while connecting shows
        // the indicator rather than the button.
        loadState();
    }

    @Override
    public final void onDestroyView() {
        // With these cleared, loadState returns early, so a setState made while no view exists
        // only records the state.
        retry_button = null;
        progress_bar = null;
        super.onDestroyView();
    }

    @Override
    public final void onClick(final View v) {
        // The state is stored and shown before the retry is started, so the indicator appears at
        // once.
        getArguments().putInt(ArgsNames.STATE, State.CONNECTING);
        loadState();
        NetworkManager.retry();
    }

    /**
     * Records the state even while the view is gone; it is applied by loadState the next time
     * createLayout runs.
     */
    public final void setState(final int state) {
        getArguments().putInt(ArgsNames.STATE, state);
        loadState();
    }

    private void loadState() {
        if ((null == progress_bar)
            || (null == retry_button)) {
            return;
        }

        // Exactly one of the two overlapping right-hand views is visible in each known state.
        final int state = getArguments().getInt(ArgsNames.STATE);
        switch (state) {
            case State.RETRY:
                progress_bar.setVisibility(View.INVISIBLE);
                retry_button.setVisibility(View.VISIBLE);
                break;
            case State.CONNECTING:
                progress_bar.setVisibility(View.VISIBLE);
                retry_button.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public String tag() {
        return SC.FragmentTag.CONNECTION;
    }

}
