/*
 * On KitKat and later, lets content extend under the status bar, fills that strip with a theme
 * color and pads children below it. The status bar height comes from the platform dimension when
 * SC.isKitKat() holds, and otherwise from window insets. Inset callbacks and system UI visibility
 * changes re-pad every non-drawer child, while DrawerLayout children get the insets passed on to
 * handle themselves. draw clips the background to the status bar strip.
 */
package com.ralreren.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralreren.R;
import com.ralreren.TheApplication;
import com.ralreren.utilities.SC;

public final class RootFrameLayout extends FrameLayout implements
		View.OnSystemUiVisibilityChangeListener,OnApplyWindowInsetsListener {
	/**
	 * Top padding in pixels; Integer.MIN_VALUE means unknown until onApplyWindowInsets supplies
	 * the top inset.
	 */
	private int status_bar_height;

	public RootFrameLayout(Context context) {
		this(context,null);
	}

	public RootFrameLayout(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public RootFrameLayout(Context context,AttributeSet attrs,int defStyleAttr)
	{
		super(context,attrs,defStyleAttr);

		init();
	}

	private void init() {
		if (!SC.isGTEKitKat())
			return;

		// When SC.isKitKat() is false the height stays unknown here and is filled in from the
		// insets later.
		this.status_bar_height = SC.isKitKat() ? getStatusBarHeight() :
			Integer.MIN_VALUE;

		TypedValue color = new TypedValue();

		// in translucent status use primary color as background,
		// otherwise use primary dark
		getContext().getTheme().resolveAttribute(SC.isKitKat() ? R.attr.
			colorPrimary : R.attr.colorPrimaryDark,color,true);

		setBackgroundColor(color.data);

		// Lays content out behind the status bar, which is why children need top padding.
		setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		ViewCompat.setOnApplyWindowInsetsListener(this,this);

		// Visibility changes on the decor view, such as entering fullscreen, re-run the padding so
		// it can drop to 0.
		TheApplication.getAppController(getContext()).getWindow().
			getDecorView().setOnSystemUiVisibilityChangeListener(this);
	}

	public final void setStatusBarColor(final int color) {
		if (SC.isGTEKitKat())
			setBackgroundColor(color);
	}

	@Override
	public final void onSystemUiVisibilityChange(int visibility) {
		if (SC.isGTEKitKat())
			applyInsetsToChildren();
	}

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
		// From here on the top system window inset is the height used for padding and for the
		// background strip.
		status_bar_height = insets.getSystemWindowInsetTop();

		applyInsetsToChildren();

		// drawers handle the insets on their own
		for (int i = getChildCount(); i-- > 0; ) {
			View child = getChildAt(i);

			if (child instanceof DrawerLayout)
				ViewCompat.dispatchApplyWindowInsets(child,insets);
		}

		// Consumed so the insets are not passed on to other views.
		return insets.consumeSystemWindowInsets();
	}

	@Override
	public void addView(View child,int index,ViewGroup.LayoutParams params) {
		if (SC.isGTEKitKat()) {
			// Padding is set before attaching, so the child's first layout already sits below the
			// status bar.
			applyInsetsToChild(child);

			// the drawer draws the status bar area itself
			if (child instanceof DrawerLayout) {
				DrawerLayout drawer = (DrawerLayout)child;

				drawer.setStatusBarBackground(null);

				if (SC.isKitKat()) {
					drawer.setFitsSystemWindows(false);
					// the main content has to be padded below the status bar
					drawer.getChildAt(0).
						setPadding(0,status_bar_height,0,0);

					// Child 1 is treated as the drawer panel, which is also kept from fitting
					// system windows.
					drawer.getChildAt(1).setFitsSystemWindows(false);
				}
			}
		}

		super.addView(child,index,params);
	}

	private void applyInsetsToChildren() {
		// apply padding for all children except drawer
		for (int i = getChildCount(); i-- > 0; )
			applyInsetsToChild(getChildAt(i));
	}

	private void applyInsetsToChild(final View child) {
		if (child instanceof DrawerLayout)
			return;

		// Padding applies only to children that fit system windows, and only while this view's
		// system UI flags do not hide the status bar.
		boolean ensure_padding =
			ViewCompat.getFitsSystemWindows(child) &&
			(getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;

		if (SC.isGTELollipop()) {
			// the height stays unknown until the window insets arrive
			if (status_bar_height != Integer.MIN_VALUE) {
				child.setPadding(0,!ensure_padding ? 0 : status_bar_height,
					0,0);
			}
		} else {
			// Here the height comes from init or the insets without the unknown check.
			child.setPadding(0,ensure_padding ? status_bar_height : 0,0,0);
		}
	}

	@Override
	public final void draw(final Canvas c) {
		// the background only covers the status bar area
		getBackground().setBounds(0,0,getMeasuredWidth(),status_bar_height);

		// super.draw paints the background, so its bounds must be set first.
		super.draw(c);
	}

	private static int getStatusBarHeight() {
		int result = 0;
		int resourceId = SC.res.
			getIdentifier("status_bar_height","dimen","android");

		// getIdentifier returns 0 when the dimension is not found, so the height then stays 0.
		if (resourceId > 0)
			result = SC.res.getDimensionPixelSize(resourceId);

		return result;
	}
}
