/*
 * Adds a fixed gap, in pixels, below every RecyclerView item by setting only the bottom offset,
 * leaving top, left and right unchanged.
 */
package com.elrovio.customComponents;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration{
    private final int spacing;

    public SpacingDecoration(int spacing){
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = spacing;
    }
}
