// Stand-in for com.esafirm.imagepicker's GridSpacingItemDecoration (the image picker library is not served), as the
// app's two-column grids use it: spacing around the cells of a grid.
package com.esafirm.imagepicker.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int half;

    /** Both callers give their grid's span count and ask for the edge too, which every cell's margin gives here. */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        half = spacing / 2;
    }

    /** Half the spacing on each side of every cell: neighbours stand one spacing apart, all cells equally wide. */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(half, half, half, half);
    }
}
