/*
 * A RecyclerView that defaults to the platform list view style and consumes the system window
 * insets it receives.
 */
package com.ralreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.WindowInsets;

import androidx.recyclerview.widget.RecyclerView;

public class InsetsRecyclerView extends RecyclerView {
	public InsetsRecyclerView(Context context) {
		this(context, null);
	}

	public InsetsRecyclerView(Context context, AttributeSet attrs) {
		// Uses the platform's absListViewStyle as the default style attribute when none is given.
		this(context, attrs, android.R.attr.absListViewStyle);
	}

	public InsetsRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// The insets go back up with the system window part consumed, and this view adds no
		// padding for them.
		return insets.consumeSystemWindowInsets();
	}
}
