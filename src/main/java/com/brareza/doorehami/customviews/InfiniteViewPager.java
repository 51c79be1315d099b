/*
 * Wraps ViewPager so an InfinitePagerAdapter appears endless: callers use logical page numbers,
 * which are mapped to a raw position 100 real-page cycles into the adapter so the user can scroll
 * both ways. setCurrentItem adds that offset, getCurrentItem reduces the raw position modulo the
 * real count, and goNext and goPrior step the raw position directly.
 */
package com.brareza.doorehami.customviews;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.brareza.doorehami.adapters.InfinitePagerAdapter;

public class InfiniteViewPager extends ViewPager {

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // After the adapter is attached, page 0 is mapped through the offset and shown without
        // animation.
        super.setAdapter(adapter);

        //Adapt the starting position of the PageView to account for allowing "infinite" scrolling

        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (getAdapter().getCount() == 0) {
            super.setCurrentItem(item, smoothScroll);
        } else {
            // With a real count of 4 the offset is 400, so page 2 becomes raw position 402 when 2
            // is below the adapter's count, and getCurrentItem maps 402 % 4 back to 2.
            item = getOffsetAmount() + (item % getAdapter().getCount());
            super.setCurrentItem(item, smoothScroll);
        }
    }

    /**
     * Moves to a raw position, bypassing the offset mapping.
     */
    private void gotoItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    public void goNext() {
        int item = super.getCurrentItem();
        if (item < Integer.MAX_VALUE) {
            gotoItem(item + 1, true);
        }
    }

    public void goPrior() {
        int item = super.getCurrentItem();
        // Stops at raw position 1, so stepping back never reaches 0.
        if (item > 1) {
            gotoItem(item - 1, true);
        }
    }

    @Override
    public int getCurrentItem() {

        int item = 0;
        if (getAdapter().getCount() == 0) {
            item = super.getCurrentItem();
        } else if (getAdapter() instanceof InfinitePagerAdapter) {
            item = super.getCurrentItem() % ((InfinitePagerAdapter)getAdapter()).getRealCount();
        } else {
            item = super.getCurrentItem();
        }

        return item;

    }

    private int getOffsetAmount() {
        if (getAdapter().getCount() == 0 || !(getAdapter() instanceof InfinitePagerAdapter)) {
            return 0;
        } else {
            return ((InfinitePagerAdapter)getAdapter()).getRealCount() * 100;
        }
    }
}
