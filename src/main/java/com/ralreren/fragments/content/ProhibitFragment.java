/*
 * Shows a blocking notice: a white card with a loading spinner above a bold message, inside a
 * full-screen wrapper that animates in reverse. The message comes from the arguments and can be
 * replaced with setText while the view exists. Its tag is SC.FragmentTag.UNDISMISSIBLE.
 */
package com.ralreren.fragments.content;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralreren.fragments.FragmentWrapper;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.views.LayoutAnimationWrapper;

public class ProhibitFragment extends FragmentWrapper {

	/** args names **/


	private static final class ArgsNames {

		private static final String TEXT = "a";
	}


	/** static **/


	public static ProhibitFragment newInstance(final String text) {
		ProhibitFragment fragment = new ProhibitFragment();

		Bundle args = new Bundle();
		args.putString(ArgsNames.TEXT, text);
		fragment.setArguments(args);
		return fragment;
	}


	/** views **/


	private TextView label;


	/** destroy **/


	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		label = null;
	}


	/** layout **/


	@Override
	public void onCreateView(final Bundle savedInstanceState) {
		// The wrapper fills the parent and gravitates to the bottom; the card inside is centered
		// by its own params.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.BOTTOM;

		onCreateView(savedInstanceState, new LayoutAnimationWrapper(controller, LayoutAnimationWrapper.Type.REVERSE), params);
	}

	@Override
	protected final void createLayout() {
		FrameLayout v = new FrameLayout(controller);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		v.setLayoutParams(params);
		v.setBackgroundColor(Color.WHITE);
		v.setPadding(SC.DP.DP_24, SC.DP.DP_24, SC.DP.DP_24, SC.DP.DP_24);

		/** icon **/


		View icon = SA.getLoadingView(controller);
		// Reuses the params SA.getLoadingView already set, which this cast requires to be
		// FrameLayout params, and shrinks the spinner to 43dp at the top centre.
		params = (FrameLayout.LayoutParams) icon.getLayoutParams();
		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		params.width = params.height = SC.DP.DP_43;
		v.addView(icon);

		/** text **/


		label = new TextView(getActivity());
		params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// A 52dp top margin against a 43dp spinner leaves a 9dp gap, so the text sits just below
		// the spinner rather than over it.
		params.setMargins(0, SC.DP.DP_52, 0, 0);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		// Capped at 250dp wide so long messages wrap, each line centred by setGravity below.
		label.setMaxWidth(SC.DP.DP_250);
		label.setLayoutParams(params);
		label.setTextColor(SC.Color.PRIMARY);
		label.setText(getArguments().getString(ArgsNames.TEXT));
		label.setTypeface(null, Typeface.BOLD);
		label.setGravity(Gravity.CENTER);
		v.addView(label);

		/** place layout **/


		layout_wrapper.addView(v);
	}


	/** text **/


	public final void setText(final String string) {
		// Only valid between createLayout and onDestroyView, since label is null outside that
		// span.
		label.setText(string);
	}


	/** app **/


	@Override
	public String tag() {
		return SC.FragmentTag.UNDISMISSIBLE;
	}
}
