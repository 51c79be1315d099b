/*
 * Hands smooth scrolls to ScrollingLinearLayoutManager.smoothScroll with the span count, so its
 * distance estimate counts grid rows instead of items.
 */
package com.brareza.doorehami.customviews;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * GridLayoutManager whose smooth scrolls take about duration milliseconds, however far they go.
 */
public class ScrollingGridLayoutManager extends GridLayoutManager {

    private final int duration;

    public ScrollingGridLayoutManager(Context context, int spanCount, int duration) {
        super(context, spanCount);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // For example, with 3 spans a target 9 items away is estimated as 9 / 3 = 3 rows.
        ScrollingLinearLayoutManager.smoothScroll(this, recyclerView, position, duration, getSpanCount());
    }
}
