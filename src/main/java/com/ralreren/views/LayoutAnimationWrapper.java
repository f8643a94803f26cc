package com.ralreren.views;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * FrameLayout whose position can be animated as fractions of its own size. Children go before the
 * child tagged "~", and the last child spans the bounds of the others.
 */
public final class LayoutAnimationWrapper extends FrameLayout {
	/*****************************************************************************/
	public static final class Type {
		public static final int NORMAL = 1;
		public static final int REVERSE = 2;
	}
	/*****************************************************************************/
	private static final class Dimensions {
		private int parent_height;
		private int parent_width;
		private int height;
		private int width;

		private Dimensions() {
			// -1 marks "not laid out yet", so the first change() call always reports a change.
			this.parent_width = this.parent_height = this.width = this.height = -1;
		}

		/**
		 * Returns true and stores the new sizes only when any of the four values differs from the
		 * stored ones.
		 */
		private boolean change(final int width, final int height,
				final int parent_width, final int parent_height) {
			boolean equal = this.width == width && this.height == height &&
					this.parent_width == parent_width &&
					this.parent_height == parent_height;

			if (!equal) {
				this.width = width;
				this.height = height;
				this.parent_width = parent_width;
				this.parent_height = parent_height;
			}

			return !equal;
		}
	}
	/*****************************************************************************/
	private final int type;
	private boolean request_animation;
	private Dimensions dim;

	public LayoutAnimationWrapper(final Context context) {
		this(context, Type.NORMAL);
	}

	public LayoutAnimationWrapper(final Context context, final int type) {
		super(context);

		this.type = type;
		this.request_animation = false;
		this.dim = new Dimensions();
	}

	/*****************************************************************************/
	public final float getXFraction() {
		return getX() / (float) getWidth();
	}

	public final void setXFraction(final float fraction) {
		// NORMAL: x = fraction * width, e.g. 0.5 * 200 = 100. REVERSE counts from the parent's
		// right edge: 1080 - 1 * 200 = 880. Before the first layout the view is parked at -9999.
		setX(this.type == Type.NORMAL ?
			this.dim.width > 0 ? fraction * (float) this.dim.width : -9999 :
			this.dim.width > 0 && this.dim.parent_width > 0 ?
				this.dim.parent_width - fraction * (float) this.dim.width :
				-9999);
	}

	public final float getYFraction() {
		return getY() / (float) getHeight();
	}

	public final void setYFraction(final float fraction) {
		if (this.type == Type.NORMAL)
			setY(this.dim.height > 0 ? fraction * (float) this.dim.height : -9999);
		else {
			// Only a fully shown reverse wrapper (fraction exactly 1) asks onLayout to re-align it
			// after later size changes.
			this.request_animation = fraction == 1;

			setY(this.dim.height > 0 && this.dim.parent_height > 0 ?
				this.dim.parent_height - fraction * (float) this.dim.height :
				-9999);
		}
	}

	/*****************************************************************************/
	/**
	 * Adds a view to this ViewGroup
	 *
	 * @param child the view to add
	 * @param index the position at which to add the view
	 * @param params the LayoutParams to associate with the view
	 *
	 * @see ViewGroup#addViewInLayout(View, int, LayoutParams, boolean)
	 */
	@Override
	public void addView(final View child, final int index,
			final ViewGroup.LayoutParams params) {
		if (child instanceof LayoutAnimationWrapper) // nested wrappers go on top
			super.addView(child, -1, params);
		else {
			// Appending (-1) inserts just before the "~" child, so that child stays after every
			// added view.
			final int i = index == -1 ? getDimViewIndex() : index;

			super.addView(child, i, params);
		}
	}

	/**
	 * Adds a view to this ViewGroup
	 *
	 * @param child the view to add
	 * @param index the position at which to add the view
	 * @param params the LayoutParams to associate with the view
	 * @param preventRequestLayout if true, calling this method will not trigger a
	 *        layout request on child
	 *
	 * @see ViewGroup#addView(View, int, LayoutParams)
	 */
	@Override
	protected boolean addViewInLayout(final View child, final int index,
			final ViewGroup.LayoutParams params,
			boolean preventRequestLayout) {
		if (child instanceof LayoutAnimationWrapper) // nested wrappers go on top
			return super.addViewInLayout(child, -1, params, preventRequestLayout);
		else {
			final int i = index == -1 ? getDimViewIndex() : index;

			return super.addViewInLayout(child, i, params, preventRequestLayout);
		}
	}

	/**
	 * Removes all views in this ViewGroup.
	 *
	 * @see ViewGroup#removeViews(int, int)
	 */
	@Override
	public final void removeAllViews() {
		// Removes only the children before the "~" child; it and the nested wrappers after it
		// stay.
		removeViews(0, getDimViewIndex());
	}

	/**
	 * Searches for removal view index
	 *
	 * @see #addView(View, int, LayoutParams)
	 * @see #removeAllViews()
	 */
	private int getDimViewIndex() {
		// Scans from the end, so the last "~" child wins; returns Integer.MIN_VALUE when there is
		// none.
		for (int i = getChildCount(); i-- > 0; )
			if ("~".equals(getChildAt(i).getTag()))
				return i;

		return Integer.MIN_VALUE;
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		View parent = (View) getParent();

		// On a size change, slides a fully shown reverse wrapper so that its bottom meets the
		// parent's bottom. Example: parent 1000, height 300, top 0 gives translationY 700.
		if (this.dim.change(getWidth(),getHeight(),
				parent.getWidth(),parent.getHeight()) && this.request_animation)
			animate().translationY(this.dim.parent_height - this.dim.height -
				getTop()).setDuration(100).start();

		int count = getChildCount();

		// A single child gets plain FrameLayout layout.
		if (count == 1) {
			super.onLayout(changed, l, t, r, b);

			return;
		}

		final int parentLeft = getPaddingLeft();
		final int parentRight = r - l - getPaddingRight();
		final int parentTop = getPaddingTop();
		final int parentBottom = b - t - getPaddingBottom();
		// The min/max values collect the union of the preceding children's rectangles.
		int maxWidth = parentLeft;
		int minWidth = parentRight;
		int maxHeight = parentTop;
		int minHeight = parentBottom;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);

			if (child.getVisibility() == View.GONE)
				continue;

			if (i + 1 < count) {
				int gravity;
				LayoutParams lp = (LayoutParams)child.getLayoutParams();
				int width = child.getMeasuredWidth();
				int height = child.getMeasuredHeight();

				// -1 is FrameLayout's "no gravity", treated as top-start.
				if ((gravity = lp.gravity) == LayoutParams.UNSPECIFIED_GRAVITY)
					gravity = Gravity.TOP | Gravity.START;

				// Resolves START/END to LEFT/RIGHT; below API 17, which has no right-to-left
				// layouts, left-to-right is passed.
				gravity = Gravity.getAbsoluteGravity(gravity,Build.VERSION.
					SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.LAYOUT_DIRECTION_LTR : getLayoutDirection());

				// system returns packed values
				final int vertical_gravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
				final int horizontal_gravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
				int left, top;

				switch (horizontal_gravity) {
					case Gravity.CENTER_HORIZONTAL:
						// Example: parentLeft 0, parentRight 400, width 100, no margins gives left
						// 150.
						left = (parentRight - parentLeft - width) / 2 + parentLeft +
							lp.leftMargin - lp.rightMargin;

						break;
					case Gravity.RIGHT:
						left = parentRight - width - lp.rightMargin;

						break;
					default:
						left = parentLeft + lp.leftMargin;
				}

				switch (vertical_gravity) {
					case Gravity.TOP:
						top = parentTop + lp.topMargin;

						break;
					case Gravity.CENTER_VERTICAL:
						top = (parentBottom - parentTop - height) / 2 + parentTop +
							lp.topMargin - lp.bottomMargin;

						break;
					case Gravity.BOTTOM:
						top = parentBottom - height - lp.bottomMargin;

						break;
					default:
						top = parentTop + lp.topMargin;
				}

				if (left < minWidth)
					minWidth = left;

				if (left + width > maxWidth)
					maxWidth = left + width;

				if (top < minHeight)
					minHeight = top;

				if (top + height > maxHeight)
					maxHeight = top + height;

				child.layout(left,top,left + width,top + height);
			} else
				// the last child spans the bounds of all the others
				child.layout(minWidth,minHeight,maxWidth,maxHeight);
		}
	}
}
