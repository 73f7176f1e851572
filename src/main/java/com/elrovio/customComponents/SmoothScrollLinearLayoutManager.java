/*
 * Changes only the smooth-scroll path, so an animated scroll to a position ends with that row
 * aligned to the list's top edge; all other layout stays LinearLayoutManager's own.
 */
package com.elrovio.customComponents;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * A LinearLayoutManager whose smoothScrollToPosition scrolls there smoothly, so the target row is
 * brought to the top of the list.
 */
public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {

    public SmoothScrollLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                // SNAP_TO_START aligns the target's top with the list's top, instead of snapping
                // to whichever edge is nearer.
                return SNAP_TO_START;
            }
        };
        // A negative position is clamped to the first row.
        scroller.setTargetPosition(Math.max(position, 0));
        startSmoothScroll(scroller);
    }
}
