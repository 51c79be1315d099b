/*
 * Tests under Robolectric that InfinitePagerAdapter reports its wrapped adapter's count as the
 * real count and exposes a much larger raw count. The tests also check that raw positions map to
 * real ones in a way consistent with position modulo the real count, and that an empty wrapped
 * adapter yields no pages.
 */
package com.brareza.doorehami.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sliders and the gallery wrap their pages in an InfinitePagerAdapter: every raw page maps onto a real one. */
@RunWith(RobolectricTestRunner.class)
public class InfinitePagerAdapterTest {

    /**
     * Fake adapter whose instantiateItem returns its position, so each assertion on the wrapper's
     * instantiateItem reads which real position it chose.
     */
    private static PagerAdapter pages(final int count) {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                return position;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return false;
            }
        };
    }

    @Test
    public void rawPagesMapOntoTheRealOnes() {
        InfinitePagerAdapter adapter = new InfinitePagerAdapter(pages(5));
        ViewGroup container = new FrameLayout(RuntimeEnvironment.getApplication());
        assertEquals(5, adapter.getRealCount());
        // The raw count must exceed 100 rounds of the 5 real pages plus one more round, which
        // keeps raw position 502 below in range.
        assertTrue(adapter.getCount() > 5 * 100 + 5);
        // 502 = 100 × 5 + 2 gives real page 2, 500 gives 0, and a raw position already below the
        // real count stays as it is.
        assertEquals(2, adapter.instantiateItem(container, 502));
        assertEquals(0, adapter.instantiateItem(container, 500));
        assertEquals(4, adapter.instantiateItem(container, 4));
    }

    @Test
    public void noRealPagesMeansNoPages() {
        assertEquals(0, new InfinitePagerAdapter(pages(0)).getCount());
    }
}
