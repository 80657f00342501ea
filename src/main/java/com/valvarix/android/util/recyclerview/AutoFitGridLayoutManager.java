/*
 * Sets a grid's span count to how many columns of a fixed width fit in the space across the grid:
 * the width for vertical grids, the height for horizontal ones. The count is worked out lazily in
 * onLayoutChildren, only when a new column width has been set and the view has a measured size.
 */
package com.valvarix.android.util.recyclerview;

import android.content.Context;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 根据设定的列宽自适应计算span
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

    private int columnWidth;
    /**
     * Starts true so the first layout with a measured size computes the span count.
     */
    private boolean isColumnWidthChanged = true;

    public AutoFitGridLayoutManager(Context context, int columnWidth) {
        // Starts with one span until the first real layout replaces it.
        super(context, 1);
        setColumnWidth(checkedColumnWidth(context, columnWidth));
    }

    public AutoFitGridLayoutManager(Context context, int columnWidth, int orientation, boolean reverseLayout) {
        super(context, 1, orientation, reverseLayout);
        setColumnWidth(checkedColumnWidth(context, columnWidth));
    }

    private int checkedColumnWidth(Context context, int columnWidth) {
        if (columnWidth <= 0) {
            // A zero or negative width falls back to 100dp in pixels, e.g. 200px at a display
            // density of 2.
            columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                    context.getResources().getDisplayMetrics());
        }
        return columnWidth;
    }

    public void setColumnWidth(int newColumnWidth) {
        // Zero, negative and unchanged widths are ignored, so they never force a recount.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth;
            isColumnWidthChanged = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth();
        int height = getHeight();
        // Until the view has a nonzero size, the flag stays set and the count is retried on the
        // next layout.
        if (isColumnWidthChanged && columnWidth > 0 && width > 0 && height > 0) {
            int totalSpace;
            if (getOrientation() == VERTICAL) {
                totalSpace = width - getPaddingRight() - getPaddingLeft();
            } else {
                totalSpace = height - getPaddingTop() - getPaddingBottom();
            }
            // Integer division drops the remainder: 1080px of space with 300px columns gives 3
            // spans; a column wider than the space gives 0, raised to 1.
            int spanCount = Math.max(1, totalSpace / columnWidth);
            setSpanCount(spanCount);
            // Cleared here, so a later size change, such as a rotation, keeps the old count unless
            // setColumnWidth gets a new width.
            isColumnWidthChanged = false;
        }
        super.onLayoutChildren(recycler, state);
    }
}
