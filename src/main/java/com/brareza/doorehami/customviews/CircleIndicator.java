/*
 * Builds one dot child per real page when setViewPager is called, then repaints every dot whenever
 * the pager reports a newly selected page. The dot count is fixed at that call, so a later change
 * in page count needs setViewPager again. select maps any pager position onto the dots with
 * position % childCount, which is how an InfinitePagerAdapter's large positions land on real dots.
 */
package com.brareza.doorehami.customviews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.brareza.doorehami.adapters.InfinitePagerAdapter;

/**
 * A row of dots, one per real page of a ViewPager; the current page's dot is white, the others
 * half transparent. Pages of an InfinitePagerAdapter are mapped onto its real count.
 */
public class CircleIndicator extends LinearLayout {

    private ViewPager viewPager;
    /**
     * A single listener instance, kept so it can be removed from the old pager when switching.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public CircleIndicator(Context context) {
        this(context, null);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager pager) {
        // Detaching first stops the previous pager from repainting these dots.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        removeAllViews();
        int count = realCount();
        // 6 dp in pixels. For example, at density 2.0 this gives 12 px dots with 6 px margins on
        // each side.
        int size = Math.round(6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            dot.setLayoutParams(params);
            addView(dot);
        }
        pager.addOnPageChangeListener(pageListener);
        // Paints the starting state, since no selection event fires for the page already showing.
        select(pager.getCurrentItem());
    }

    private int realCount() {
        // The infinite adapter's own getCount would be Integer.MAX_VALUE, so its real count is
        // used instead.
        if (viewPager.getAdapter() instanceof InfinitePagerAdapter) {
            return ((InfinitePagerAdapter) viewPager.getAdapter()).getRealCount();
        }
        return viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    private void select(int position) {
        // With zero dots the loop never runs, so the modulo below never divides by zero.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            // For example, with 3 dots, position 301 gives 301 % 3 = 2, so the third dot is white.
            // 0x80FFFFFF is white at about half alpha.
            circle.setColor(i == position % count ? Color.WHITE : 0x80FFFFFF);
            getChildAt(i).setBackground(circle);
        }
    }
}
