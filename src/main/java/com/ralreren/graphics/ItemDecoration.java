package com.ralreren.graphics;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Connector to RecyclerView to place a row between items
 */
public final class ItemDecoration extends androidx.recyclerview.widget.RecyclerView.ItemDecoration{
    /**
     * While this is null every item gets a divider; once any position is added, only the listed
     * positions get one. Each key is stored with itself as the value.
     */
    private SparseIntArray views;
    private ColorDrawable color_drawable;
    private int height;

    /**
     * Constructor
     * @param color Color of the row
     * @param height Height of the row
     */
    public ItemDecoration(final int color, final int height){
        color_drawable = new ColorDrawable(color);
        this.height = height;
        views = null;
    }

    /**
     * Add one position to show divider between rows
     * @param position Position of the layout on the recycler view
     */
    public final void addViewPositionForDecoration(final int position){
        if(views == null){
            views = new SparseIntArray(1);
        }
        // append is fastest when keys arrive in increasing order, but it also accepts any other
        // order.
        views.append(position, position);
    }

    /**
     * Add multiple positions to show divider between rows
     * @param positions Positions of the layout on the recycler view
     */
    public final void addViewPositionForDecoration(final int[] positions){
        if(views == null){
            views = new SparseIntArray(positions.length);
        }
        // Insertion order does not affect lookups, so walking the array backwards gives the same
        // set.
        for(int ind = positions.length - 1; ind >= 0; --ind){
            views.append(positions[ind], positions[ind]);
        }
    }

    /**
     * Savers the empty space for the view while it draws the demanded drawable
     * @see androidx.recyclerview.widget.RecyclerView.ItemDecoration#getItemOffsets(Rect, View, RecyclerView, RecyclerView.State)
     */
    @Override
    public final void getItemOffsets(final Rect rect, final View view, final RecyclerView parent, final RecyclerView.State state){
        final int position = parent.getChildAdapterPosition(view);
        // A listed position maps to itself, and a missing one returns Integer.MIN_VALUE, so
        // equality means the position is listed.
        if((views == null) || (views.get(position, Integer.MIN_VALUE) == position)){
            // Only the bottom offset is reserved, so the divider always sits below its item.
            rect.bottom = height;
        }
    }

    /**
     * Draw the color on the empty space that has been predefined with getItemOffsets
     * @see  androidx.recyclerview.widget.RecyclerView.ItemDecoration#onDraw(Canvas, RecyclerView, RecyclerView.State)
     */
    @Override
    public final void onDraw(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state){
        final int left_margin = parent.getPaddingLeft();
        // The divider spans the padded width. With a width of 1080 and padding of 16 on each side,
        // it runs from 16 to 1064.
        final int right_margin = parent.getWidth() - parent.getPaddingRight();

        View child;
        RecyclerView.LayoutParams params;
        int top_margin, bottom_margin;
        for(int ind = parent.getChildCount() - 1; ind >= 0; --ind){
            child = parent.getChildAt(ind);

            // don't put a devider for these elements
            if((views != null) && (views.get(parent.getChildAdapterPosition(child), Integer.MIN_VALUE) == Integer.MIN_VALUE)){
                continue;
            }

            params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts below the child's bottom margin, so it fills the gap that
            // getItemOffsets reserved.
            top_margin = child.getBottom() + params.bottomMargin;
            bottom_margin = top_margin + height;
            color_drawable.setBounds(left_margin, top_margin, right_margin, bottom_margin);
            color_drawable.draw(canvas);
        }
    }
}
