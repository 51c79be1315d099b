/*
 * Checks the search screen against the stub shop server: typed text fills a product suggestion
 * list plus either a category-pages list or a brand list, and submitting or tapping a suggestion
 * starts CategoryProducts or ProductPage with specific extras. Each test gets a new activity from
 * setUp. The helpers wait through Shop.waitFor, which idles the main looper between checks,
 * because suggestions are fetched on background threads. next() takes started intents off a queue
 * one at a time, so the order of calls within a test matters.
 */
package com.brareza.doorehami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brareza.doorehami.items.SearchResultItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Built again for every test in setUp, so no typed text or list state carries over from
     * another test.
     */
    SearchActivity search;

    @Before
    public void setUp() throws Exception {
        // The server must answer before the activity is built, or its first requests would fail.
        Shop.up();
        search = Robolectric.buildActivity(SearchActivity.class).setup().get();
    }

    /** Types the text and waits until the product suggestions number count. */
    private ListView type(String text, int count) throws Exception {
        ((EditText) search.findViewById(R.id.search_edit)).setText(text);
        ListView products = search.findViewById(R.id.products_lv);
        // Waits for this exact count, not just a non-empty list, so the rows left from the
        // previous text (5 before 4, say) are not mistaken for the new result; a count of 0 waits
        // for an adapter that exists but is empty.
        Shop.waitFor(() -> products.getAdapter() != null && products.getAdapter().getCount() == count);
        return products;
    }

    private RecyclerView list(int id) {
        return search.findViewById(id);
    }

    /**
     * A view holder exists only once the RecyclerView has laid that row out, so this waits for it
     * before handing back its item view for lookups or clicks.
     */
    private View row(int id, int position) throws Exception {
        Shop.waitFor(() -> list(id).findViewHolderForAdapterPosition(position) != null);
        return list(id).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Removes the intent it returns from the shadow's queue, so each call yields the next started
     * screen, or null when none was started.
     */
    private Intent next() {
        return shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void typingShowsMatchingProductsCategoriesAndBrands() throws Exception {
        // The first query gives 5 product suggestions and a visible pages list of 3 rows, row 0
        // being the heading and row 1 the category, while brands stay hidden.
        ListView products = type("گوشی", 5);
        assertEquals("گوشی نوا A10", ((SearchResultItem) products.getAdapter().getItem(0)).getTitle());
        assertEquals(View.VISIBLE, list(R.id.pages_rv).getVisibility());
        assertEquals(3, list(R.id.pages_rv).getAdapter().getItemCount());
        assertEquals("دسته‌ها", ((TextView) row(R.id.pages_rv, 0).findViewById(R.id.search_text)).getText().toString());
        assertEquals("گوشی موبایل", ((TextView) row(R.id.pages_rv, 1).findViewById(R.id.search_text)).getText().toString());
        assertEquals(View.GONE, list(R.id.brands_rv).getVisibility());

        // The second query flips the lists: pages hidden, 2 brand rows, and row 1 is the brand
        // with a visible thumbnail.
        type("نوا", 4);
        assertEquals(View.GONE, list(R.id.pages_rv).getVisibility());
        assertEquals(2, list(R.id.brands_rv).getAdapter().getItemCount());
        View brand = row(R.id.brands_rv, 1);
        assertEquals("نوا", ((TextView) brand.findViewById(R.id.search_text)).getText().toString());
        assertEquals(View.VISIBLE, brand.findViewById(R.id.thumb_image).getVisibility());
    }

    @Test
    public void submittedSearchOpensItsProductList() throws Exception {
        EditText edit = search.findViewById(R.id.search_edit);
        edit.setText("لپ‌تاپ");
        // Takes the keyboard search-key path rather than the search button.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent list = next();
        assertEquals(CategoryProducts.class.getName(), list.getComponent().getClassName());
        assertEquals("لپ‌تاپ", list.getStringExtra("pageTitle"));
        assertEquals("new", list.getStringExtra("order"));
        // The extra is a query-string fragment for the product list request: newest first
        // (sort=date, order=desc) plus the URL-encoded text, matching the "new" order extra.
        assertEquals("&sort=date&order=desc&q=" + URLEncoder.encode("لپ‌تاپ", "utf-8"), list.getStringExtra("categoryUrlExtra"));

        // Builds the started screen from that intent to show that its extras really load 5
        // products.
        CategoryProducts products = Robolectric.buildActivity(CategoryProducts.class, list).setup().get();
        RecyclerView rv = products.findViewById(R.id.category_recycler_view);
        Shop.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 5);
    }

    @Test
    public void suggestedProductCategoryAndBrandOpenTheirScreens() throws Exception {
        ListView products = type("گوشی", 5);
        // Clicks position 0 with no view and id 0; the listener works from the position alone.
        products.performItemClick(null, 0, 0);
        Intent product = next();
        assertEquals(ProductPage.class.getName(), product.getComponent().getClassName());
        assertEquals("1", product.getStringExtra("uniqueId"));
        assertEquals("گوشی نوا A10", product.getStringExtra("productTitle"));

        // Row 1 of the pages list is the category itself (row 0 is the heading), giving
        // page_id=111.
        row(R.id.pages_rv, 1).performClick();
        Intent category = next();
        assertEquals(CategoryProducts.class.getName(), category.getComponent().getClassName());
        assertEquals("&page_id=111", category.getStringExtra("categoryUrlExtra"));

        type("نوا", 4);
        row(R.id.brands_rv, 1).performClick();
        Intent brand = next();
        assertEquals(CategoryProducts.class.getName(), brand.getComponent().getClassName());
        assertEquals("&brand_id=1", brand.getStringExtra("categoryUrlExtra"));
        assertEquals("new", brand.getStringExtra("order"));
    }

    @Test
    public void emptySearchStartsNothingAndNoMatchEndsInTheEmptyList() throws Exception {
        // With the box still empty the search button starts nothing.
        search.findViewById(R.id.search_button).performClick();
        assertNull(next());

        // Text with no match still opens the list screen, which then shows its empty-list text.
        type("zzzz", 0);
        search.findViewById(R.id.search_button).performClick();
        CategoryProducts products = Robolectric.buildActivity(CategoryProducts.class, next()).setup().get();
        Shop.waitFor(() -> products.findViewById(R.id.nothing_text).getVisibility() == View.VISIBLE);
    }

    @Test
    public void serverDownWhileTypingShowsNothing() throws Exception {
        type("گوشی", 5);
        // With the server stopped, the new text ends with an empty product list and both other
        // lists hidden.
        Shop.down();
        type("گوشی نوا", 0);
        assertEquals(View.GONE, list(R.id.pages_rv).getVisibility());
        assertEquals(View.GONE, list(R.id.brands_rv).getVisibility());
    }
}
