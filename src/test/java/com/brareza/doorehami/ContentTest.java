/*
 * Drives the article list, a single article with its links, related entries and comment flow, the
 * information pages and the suggestion form under Robolectric, against the server that Shop.up()
 * brings up before each test. Each test builds an activity and waits with Shop.waitFor for its
 * asynchronous loading. It then taps a view and reads the next started intent through next(),
 * whose target class assertOpens checks. Anything a test sends is read back with Shop.get to show
 * it reached the server. MessagesTest imports next and assertOpens, which is why they are
 * package-private statics.
 */
package com.brareza.doorehami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Articles, an article with its comments, information pages and the suggestion form. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    /**
     * Runs before every test, so a test that follows one calling Shop.down() still starts with the
     * server up.
     */
    @Before
    public void server() throws Exception {
        Shop.up();
    }

    /**
     * Peeking in the poll leaves the intent queued, so the wait does not consume it; the final get
     * pops it, so a second call returns the start after this one.
     */
    static Intent next(Activity a) throws Exception {
        Shop.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Compares class names rather than Class objects because an intent records its target only as
     * a ComponentName.
     */
    static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Taps the link of a TextView whose HTML the app set (TypefacedTextView.setTextViewHTML). */
    static void tapLink(TextView view) {
        // Only the first ClickableSpan that getSpans returns is tapped; the cast fails if the text
        // was set as plain, unspanned text.
        Spanned text = (Spanned) view.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    @Test
    public void articleListPagesAsItScrollsAndOpensAnArticle() throws Exception {
        Articles articles = Robolectric.buildActivity(Articles.class).setup().get();
        RecyclerView list = articles.findViewById(R.id.article_rv);
        // The first page fills ten rows; scrolling far past the end must load another page, and
        // the count reaching 11 shows it was appended.
        Shop.waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.scrollBy(0, 100000);
        Shop.waitFor(() -> list.getAdapter().getItemCount() == 11);

        // Scrolling back lets row 0 be laid out again, so its view holder exists before it is
        // clicked.
        list.scrollToPosition(0);
        Shop.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent article = next(articles);
        assertOpens(Article.class, article);
        assertEquals("504", article.getStringExtra("uniqueId"));
    }

    @Test
    public void articleShowsTextLinksRelatedAndTakesAComment() throws Exception {
        // The application is marked signed in, with a key, before the article opens, so the
        // comment steps below run under that state.
        AppStarter app = (AppStarter) org.robolectric.RuntimeEnvironment.getApplication();
        app.privateKey = "test-private-key";
        app.signIn = true;
        Intent in = new Intent().putExtra("uniqueId", "501").putExtra("title", "راهنمای خرید گوشی");
        Article article = Robolectric.buildActivity(Article.class, in).setup().get();
        LinearLayout related = article.findViewById(R.id.dynamicLayout);
        // Waiting for the five related children also means the article request has returned before
        // the body text is checked.
        Shop.waitFor(() -> related.getChildCount() == 5);
        TextView body = article.findViewById(R.id.html_text);
        assertTrue(body.getText().toString().contains("باتری و صفحه"));

        // The body's first link is expected to lead to product 1, and the related child at index 1
        // to another article.
        tapLink(body);
        Intent product = next(article);
        assertOpens(ProductPage.class, product);
        assertEquals("1", product.getStringExtra("uniqueId"));
        related.getChildAt(1).performClick();
        assertOpens(Article.class, next(article));

        // Each screen in the comment chain is built from the intent the screen before it started:
        // article to comment list, floating button to form.
        article.findViewById(R.id.comment_button).performClick();
        Intent commentIntent = next(article);
        Comment comment = Robolectric.buildActivity(Comment.class, commentIntent).setup().get();
        comment.findViewById(R.id.fab).performClick();
        Intent form = next(comment);
        SaveComment save = Robolectric.buildActivity(SaveComment.class, form).setup().get();
        // nanoTime makes the text unique, so the later server lookup cannot match a comment left
        // by an earlier run.
        String text = "مقاله خوبی بود " + System.nanoTime();
        ((TextView) save.findViewById(R.id.user_name)).setText("کاربر");
        ((TextView) save.findViewById(R.id.email)).setText("test@example.com");
        ((TextView) save.findViewById(R.id.edtCommentMessage)).setText(text);
        save.findViewById(R.id.btnSaveComment).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        // Activities built separately do not pass results between them under Robolectric, so the
        // form's result is handed to the comment screen here; the comment_saved toast is awaited
        // only after that.
        shadowOf(comment).receiveResult(form, Activity.RESULT_OK, shadowOf(save).getResultIntent());
        Shop.waitFor(() -> app.getString(R.string.comment_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Shop.get("/api/comments?entry_id=501").contains(text));
    }

    @Test
    public void informationPageOpensFromTheMenuAndFromASiteLink() throws Exception {
        // Opens page 90 as an HTML page with a title, the way the menu does.
        Intent menu = new Intent().putExtra("whichHtmlPage", "HtmlPage").putExtra("pageId", "90")
                .putExtra("pageTitle", "درباره ما");
        HtmlPagesShow page = Robolectric.buildActivity(HtmlPagesShow.class, menu).setup().get();
        TextView html = page.findViewById(R.id.html);
        Shop.waitFor(() -> html.getText().toString().contains("فروشگاه نمونه"));
        tapLink(html);
        assertOpens(CategoryProducts.class, next(page));

        // The same page reached from a site link goes through SplashActivity, which must route
        // /page/90 to HtmlPagesShow; a page built from that intent must load the same text.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(Shop.SITE + "/page/90"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        Intent opened = next(splash);
        assertOpens(HtmlPagesShow.class, opened);
        page = Robolectric.buildActivity(HtmlPagesShow.class, opened).setup().get();
        TextView html2 = page.findViewById(R.id.html);
        Shop.waitFor(() -> html2.getText().toString().contains("فروشگاه نمونه"));
    }

    @Test
    public void suggestionIsSentAndAnEmptyOneRefused() throws Exception {
        ContactUs contact = Robolectric.buildActivity(ContactUs.class).setup().get();
        // With no message typed the send is refused with a toast and the screen stays open.
        contact.findViewById(R.id.register_suggest).performClick();
        assertEquals(contact.getString(R.string.please_message_fill), ShadowToast.getTextOfLatestToast());
        assertFalse(contact.isFinishing());

        String text = "ارسال سریع‌تر لطفا " + System.nanoTime();
        ((TextView) contact.findViewById(R.id.suggest_message)).setText(text);
        ((TextView) contact.findViewById(R.id.email)).setText("guest@example.com");
        contact.findViewById(R.id.register_suggest).performClick();
        // The screen finishing marks the send as done; the toast and the server's received log
        // then confirm it.
        Shop.waitFor(contact::isFinishing);
        assertEquals(contact.getString(R.string.comment_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(Shop.get("/stub/received").contains(text));
        // A fresh ContactUs shows the email typed before, so the address is kept between visits.
        ContactUs again = Robolectric.buildActivity(ContactUs.class).setup().get();
        assertEquals("guest@example.com", ((TextView) again.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void listsAndPagesWithTheServerDownOpenNoInternetAndComeBack() throws Exception {
        Shop.down();
        Articles articles = Robolectric.buildActivity(Articles.class).setup().get();
        // With the server down the list opens the no-connection screen, naming itself in
        // whichActivity.
        assertEquals("Articles", next(articles).getStringExtra("whichActivity"));

        Intent in = new Intent().putExtra("whichHtmlPage", "HtmlPage").putExtra("pageId", "91");
        HtmlPagesShow page = Robolectric.buildActivity(HtmlPagesShow.class, in).setup().get();
        Intent fail = next(page);
        assertOpens(NoInternet.class, fail);
        // The server is back before NoInternet is built; its retry starts HtmlPagesShow, built
        // here from that intent, and page 91 must then load.
        Shop.up();
        NoInternet noInternet = Robolectric.buildActivity(NoInternet.class, fail).setup().get();
        noInternet.findViewById(R.id.btnAgainTry).performClick();
        HtmlPagesShow retried = Robolectric.buildActivity(HtmlPagesShow.class, next(noInternet)).setup().get();
        TextView html = retried.findViewById(R.id.html);
        Shop.waitFor(() -> html.getText().toString().contains("هفت روز"));
    }
}
