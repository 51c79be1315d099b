/*
 * Creates a new user through the stub server's HTTP API, wishes three products, then puts the
 * returned key and a signed-in flag on the AppStarter application so WishProductList loads as that
 * user. Tests check order, opening, single removal, clear-all and the NoInternet route, comparing
 * against titles and lists fetched straight from the server.
 */
package com.brareza.doorehami;

import static com.brareza.doorehami.ContentTest.assertOpens;
import static com.brareza.doorehami.ContentTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The wish list of a fresh user who wished products 1, 2 and 3 (listed newest first). */
@RunWith(RobolectricTestRunner.class)
public class WishListTest {
    String key;

    @Before
    public void signedInUserWithWishes() throws Exception {
        Shop.up();
        // "09" plus nanoTime mod 10^9 zero-padded to 9 digits, e.g. ...123456789 gives
        // 09123456789, so each run most likely signs up a different mobile.
        String mobile = String.format("09%09d", System.nanoTime() % 1000000000L);
        key = new JSONObject(Shop.get("/api/signup?user_nickname=wish&user_password=secret&user_mobile=" + mobile))
                .getString("private_key");
        // Wished in id order 1, 2, 3; shown newest first, so row 0 is product 3 and row 2 product
        // 1.
        for (int id = 1; id <= 3; id++) Shop.get("/api/wish?product_id=" + id + "&private_key=" + key);
        AppStarter app = (AppStarter) RuntimeEnvironment.getApplication();
        app.privateKey = key;
        app.signIn = true;
    }

    /**
     * Titles come from the server, so assertions follow the stub data instead of repeating it.
     */
    static String title(int id) throws Exception {
        return new JSONObject(Shop.get("/api/product?id=" + id)).getJSONObject("item").getString("title");
    }

    /**
     * The one-slot array hands the list back to the caller while staying usable inside the lambda;
     * the wait also needs row 2 bound, so every row can be read without further waiting.
     */
    static WishProductList open(RecyclerView[] list) throws Exception {
        WishProductList wish = Robolectric.buildActivity(WishProductList.class).setup().get();
        list[0] = wish.findViewById(R.id.wishlist_rv);
        Shop.waitFor(() -> list[0].getAdapter().getItemCount() == 3 && list[0].findViewHolderForAdapterPosition(2) != null);
        return wish;
    }

    /**
     * No wait here: the row must already be laid out, or this throws.
     */
    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void wishListShowsItemsAndOpensOne() throws Exception {
        RecyclerView[] list = new RecyclerView[1];
        WishProductList wish = open(list);
        assertEquals(title(3), ((TextView) row(list[0], 0).findViewById(R.id.title)).getText().toString());
        row(list[0], 1).performClick();
        Intent product = next(wish);
        assertOpens(ProductPage.class, product);
        assertEquals("2", product.getStringExtra("uniqueId"));
    }

    @Test
    public void removeDropsTheTappedItemAndClearEmptiesTheList() throws Exception {
        RecyclerView[] list = new RecyclerView[1];
        WishProductList wish = open(list);
        // Row 1 is product 2, so rows 3 and 1 remain.
        row(list[0], 1).findViewById(R.id.remove).performClick();
        Shop.waitFor(() -> list[0].getAdapter().getItemCount() == 2);
        Shop.waitFor(() -> list[0].findViewHolderForAdapterPosition(1) != null);
        assertEquals(title(3), ((TextView) row(list[0], 0).findViewById(R.id.title)).getText().toString());
        assertEquals(title(1), ((TextView) row(list[0], 1).findViewById(R.id.title)).getText().toString());
        String server = Shop.get("/api/wishlist?private_key=" + key);
        // Searches the raw JSON text for the id of 2 in the server's spacing.
        assertEquals(-1, server.indexOf("\"id\": \"2\""));

        // Clear-all asks first; only the dialog's positive button empties the list.
        shadowOf(wish).clickMenuItem(R.id.delete_all_items);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shop.waitFor(() -> list[0].getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, wish.findViewById(R.id.nothing_text).getVisibility());
        assertEquals(-1, Shop.get("/api/wishlist?private_key=" + key).indexOf("\"id\""));
    }

    @Test
    public void wishListOfAGuestOrWithTheServerDownOpensNoInternet() throws Exception {
        AppStarter app = (AppStarter) RuntimeEnvironment.getApplication();
        // An empty key makes the app a guest: NoInternet shows the server's error for a keyless
        // wishlist request and signIn is reset to false.
        app.privateKey = "";
        WishProductList wish = Robolectric.buildActivity(WishProductList.class).setup().get();
        Intent guest = next(wish);
        NoInternet noInternet = Robolectric.buildActivity(NoInternet.class, guest).setup().get();
        String said = ((TextView) noInternet.findViewById(R.id.error_text)).getText().toString();
        assertEquals(new JSONObject(Shop.get("/api/wishlist")).getString("error"), said);
        assertFalse(app.signIn);

        // With the server down the screen again opens NoInternet, naming itself in the
        // whichActivity extra.
        Shop.down();
        wish = Robolectric.buildActivity(WishProductList.class).setup().get();
        assertEquals("WishProductList", next(wish).getStringExtra("whichActivity"));
    }
}
