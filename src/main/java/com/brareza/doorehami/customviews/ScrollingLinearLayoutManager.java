package com.brareza.doorehami.customviews;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * LinearLayoutManager whose smooth scrolls take about duration milliseconds, however far they go.
 */
public class ScrollingLinearLayoutManager extends LinearLayoutManager {

    private final int duration;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        smoothScroll(this, recyclerView, position, duration, 1);
    }

    /**
     * Estimates the distance to position from the first visible child (span items per row) and
     * scrolls at the speed that covers it in duration ms. A duration of 0 keeps the default speed.
     */
    static void smoothScroll(LinearLayoutManager manager, RecyclerView recyclerView, int position, int duration, int span) {
        View first = recyclerView.getChildAt(0);
        int distance = 0;
        if (first != null) {
            boolean vertical = manager.getOrientation() == VERTICAL;
            int rows = Math.abs(recyclerView.getChildLayoutPosition(first) - position) / span;
            distance = rows * (vertical ? first.getHeight() : first.getWidth()) + Math.abs(vertical ? first.getTop() : first.getLeft());
        }
        final float msPerPx = distance > 0 && duration > 0 ? (float) duration / distance : 0;
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int calculateTimeForScrolling(int dx) {
                return msPerPx > 0 ? Math.max(1, (int) Math.ceil(Math.abs(dx) * msPerPx)) : super.calculateTimeForScrolling(dx);
            }
        };
        scroller.setTargetPosition(position);
        manager.startSmoothScroll(scroller);
    }
}
