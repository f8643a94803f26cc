/*
 * A ViewPager whose touch paging can be switched off by clearing the public enabled flag, which
 * both constructors leave true.
 */
package com.ralreren.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ControllableViewPager extends ViewPager {
	public boolean enabled;

	public ControllableViewPager(Context context) {
		this(context, null);
	}

	public ControllableViewPager(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);

		this.enabled = true;
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		// When disabled, both touch methods return false, so the pager neither claims nor handles
		// swipes, and touches still reach its children.
		return this.enabled ? super.onTouchEvent(event) : false;
	}

	@Override
	public final boolean onInterceptTouchEvent(final MotionEvent event) {
		return this.enabled ? super.onInterceptTouchEvent(event) : false;
	}
}
