/*
 * Static helpers shared across the app: Persian digits and price formatting, dp and px conversion
 * with thumbnail sizing, and link routing to app screens, a Custom Tab or an app chooser. They
 * also read the private preference file and config XML, keep sign-in and basket state on
 * AppStarter and its DBHelper, and build a numbered step indicator. Links flow from
 * gotoPageByInfo, which builds product-list queries with makeQuery, to gotoWebAddress, which picks
 * a Custom Tab through isSupportCustomTab or falls back to urlChooser. The static debugMode flag
 * gates monitorLog and showRememberText.
 */
package com.brareza.doorehami.customclasses;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.Article;
import com.brareza.doorehami.CategoryProducts;
import com.brareza.doorehami.HtmlPagesShow;
import com.brareza.doorehami.ProductPage;
import com.brareza.doorehami.R;
import com.brareza.doorehami.ShowCategory;
import com.brareza.doorehami.customviews.CustomTabActivityHelper;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.SiteUserItem;
import com.brareza.doorehami.tools.JalaliCalendar;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static, and the two nested classes are static too, so the fields below are
 * process-wide state seen by all callers.
 */
public class GC {
    public static minimumFields minFields;
    /**
     * Persian digit glyphs indexed by digit value, so persianNumbers[7] replaces the character
     * '7'.
     */
    private static String[] persianNumbers = new String[]{"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
    public static boolean databaseUpdateStatus = false;
    public static int notificationId = 0;
    /**
     * When false, monitorLog writes nothing and showRememberText only clears its text, so all
     * debug output here hangs on this one flag.
     */
    public static boolean debugMode = false;
    public static long TwoWeek = 1209600;


    /**
     * Reports whether the active network is connected or connecting; with no active network
     * getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean deviceIsOnline(Context mContext) {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Replaces each ASCII digit with the glyph at the same index in persianNumbers and the
     * character ٫ with ، and copies every other character, so "12:05" becomes "۱۲:۰۵". An empty
     * string returns empty; text must not be null.
     */
    public static String toPersianNumber(String text) {
        String out = "";
        int length = text.length();
        if (text.length() == 0) {
            return out;

        } else {
            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if ('0' <= c && c <= '9') {
                    int number = Integer.parseInt(String.valueOf(c));
                    out += persianNumbers[number];

                } else if (c == '٫') {
                    out += "،";

                } else {
                    out += c;
                }
            }
        }
        return out;
    }

    /**
     * Groups the number with DecimalFormat, then maps digits exactly as toPersianNumber does. With
     * a default locale whose grouping separator is ',', "1234567" becomes "1,234,567" and then
     * "۱,۲۳۴,۵۶۷".
     */
    public static String toPersianMoney(String text) {
        try {
            // The pattern has no fraction digits, so a fractional price is rounded to a whole
            // number, half-even by default, so "2.5" gives "2". If parsing fails, as for "free" or
            // "", the exception is swallowed and the text is mapped unformatted.
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            text = formatter.format(Double.parseDouble(text));
        } catch (Exception error) {
        }

        String out = "";
        int length = text.length();
        if (text.length() == 0) {
            return out;

        } else {
            for (int i = 0; i < length; i++) {
                char c = text.charAt(i);
                if ('0' <= c && c <= '9') {
                    int number = Integer.parseInt(String.valueOf(c));
                    out += persianNumbers[number];

                } else if (c == '٫') {
                    out += "،";

                } else {
                    out += c;
                }
            }
        }
        return out;
    }


    /**
     * Renders the basket layout, with backgroundImageId as its background and the count as a
     * Persian number, into a bitmap and wraps it as a Drawable sized to the layout's own wrap
     * size.
     */
    @SuppressWarnings("deprecation")
    public static Drawable buildCounterDrawable(Context context, int count, int backgroundImageId) {
        View view = LayoutInflater.from(context).inflate(R.layout.basket_layout, null);
        view.setBackgroundResource(backgroundImageId);
        // Zero hides the count view entirely instead of showing a Persian zero.
        if (count == 0) {
            View counterTextPanel = view.findViewById(R.id.count);
            counterTextPanel.setVisibility(View.GONE);
        } else {
            TypefacedTextView txtBasketCount = (TypefacedTextView) view.findViewById(R.id.count);
            txtBasketCount.setText(GC.toPersianNumber(String.valueOf(count)));
        }
        // The inflated view has no parent, so it must be measured and laid out by hand before it
        // can be drawn; UNSPECIFIED lets it take its natural size.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // createBitmap copies the cache, because turning the cache off on the next line releases
        // the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Uses the system display density and truncates: at density 2.0, 101 px gives 50 dp.
     */
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (px / displayMetrics.density);
    }

    /**
     * Adds 0.5 to round to nearest: at density 1.5, 7 dp is 10.5 and becomes 11 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5f);
    }

    /**
     * Widens a thumbnail so the thumbs that fit across the screen share the leftover width; each
     * takes thumbImageWidth plus rightMargin, with one extra margin at the edge. Example: screen
     * 360, margin 8, thumb 100: 352 % 108 leaves 28, 3 thumbs fit, 28 / 3 adds 9 each, the
     * remainder 1 rounds 1/3 to 0, giving 109. If not even one thumb fits, numThumb is 0 and the
     * division throws ArithmeticException.
     */
    public static int getDynamicThumbWidthInPx(int thumbImageWidth, boolean onePixelLost, int rightMargin, int screenWidth) {

        int extraThumbWidth = (screenWidth - rightMargin) % (thumbImageWidth + rightMargin);
        int numThumb = (screenWidth - rightMargin) / (thumbImageWidth + rightMargin);
        int extraSpace = (extraThumbWidth / numThumb);
        int noFitDips = (extraThumbWidth % numThumb);
        int noFitsDipsThumb = Math.round((float) noFitDips / numThumb);
        return (thumbImageWidth + extraSpace + noFitsDipsThumb);
    }

    /**
     * Same spreading as getDynamicThumbWidthInPx but with no margin per thumb; padding is taken
     * once. Example: width 360, padding 10, thumb 100: 350 % 100 leaves 50, 3 thumbs fit, 16 each,
     * remainder 2 rounds 0.67 to 1, so 117. A width narrower than one thumb makes numThumb 0 and
     * throws ArithmeticException.
     */
    public static int getCategoryThumbWidth(int thumbImageWidth, int padding, int screenWidthInDIP) {
        int extraThumbWidth = (screenWidthInDIP - padding) % thumbImageWidth;
        int numThumb = (screenWidthInDIP - padding) / thumbImageWidth;
        int extraSpace = (extraThumbWidth / numThumb);
        int noFitDips = (extraThumbWidth % numThumb);
        int noFitsDipsThumb = Math.round((float) noFitDips / numThumb);
        return thumbImageWidth + extraSpace + noFitsDipsThumb;
    }

    /**
     * Prefixes R.string.siteApiUrl and appends the session id with '?' or '&' depending on whether
     * halfAddress already holds a query. Example: "cart?id=5" with session "abc" ends in
     * "cart?id=5&session=abc". An empty sessionId adds nothing; a null one throws.
     */
    public static String makeFullAddress(String halfAddress, String sessionId, Context context) {
        String parameters = "";
        boolean firstParam = true;
        if (halfAddress.contains("?")) {
            firstParam = false;
        }
        if (!sessionId.isEmpty()) {
            parameters += (firstParam) ? "?session=" + sessionId : "&session=" + sessionId;
        }
        return context.getResources().getString(R.string.siteApiUrl) + halfAddress + parameters;
    }


    public static void makeToast(Context context, String message) {
        Toast ToastMessage = Toast.makeText(context, message, Toast.LENGTH_LONG);
        ToastMessage.show();
    }


    /**
     * True only when the whole string is digits, optionally a dot and more digits: "12" and "3.5"
     * pass, while "-1", ".5", "1." and "" fail.
     */
    public static boolean isNum(String strNum) {
        return (strNum.matches("\\d+(?:\\.\\d+)?"));
    }

    /**
     * Offers a chooser of every other app that can view the link, leaving this app's own
     * activities out so the link cannot resolve back into it.
     */
    public static void urlChooser(Context context, String linkUrl) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
        ArrayList<Intent> targetIntents = new ArrayList<Intent>();
        String thisPackageName = context.getPackageName();
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(browserIntent, 0);

        for (ResolveInfo currentInfo : activities) {
            String packageName = currentInfo.activityInfo.packageName;
            // Each handler gets its own explicit intent with its component set, so the chooser
            // lists exactly these activities.
            if (!thisPackageName.equalsIgnoreCase(packageName)) {
                Intent targetIntent = new Intent(Intent.ACTION_VIEW);
                targetIntent.setDataAndType(browserIntent.getData(), browserIntent.getType());
                targetIntent.setPackage(browserIntent.getPackage());
                targetIntent.setComponent(new ComponentName(packageName, currentInfo.activityInfo.name));
                targetIntents.add(targetIntent);
            }
        }

        // With no outside handler nothing is started and no message is shown.
        if (targetIntents.size() > 0) {
            try {
                // createChooser takes one main intent, so the first target is removed from the
                // list and the rest go in EXTRA_INITIAL_INTENTS, which keeps it from appearing
                // twice.
                Intent chooserIntent = Intent.createChooser(targetIntents.remove(0), context.getString(R.string.choose_activity_select_app_for_payment_msg));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[0]));
                // NEW_TASK lets the chooser start from a non-Activity context such as the
                // application context.
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooserIntent);

            } catch (Exception error) {
                GC.monitorLog("Error in Site Link");
            }
        }
    }

    /**
     * Routes a tapped link to an app screen from its linkType, moduleCode and ids. linkType is
     * tested first, so "task" and "page" win over any moduleCode, and "home" does nothing. Every
     * screen opened here gets backToHome=true. Any exception, such as a null argument or an
     * activity that cannot start, falls back to opening linkUrl with gotoWebAddress.
     */
    public static void gotoPageByInfo(Context context, String linkUrl, String linkType, String pageId, String postId, String moduleCode, String title, String brandId, String task, String entry) {
        try {
            if (!linkType.equalsIgnoreCase("home")) {

                if (linkType.equalsIgnoreCase("task")) {
                    // A brand id takes precedence over a search task; task is checked only when
                    // brandId is empty.
                    if (!brandId.isEmpty()) {
                        Intent categoryProducts = new Intent(context, CategoryProducts.class);
                        categoryProducts.putExtra("order", "new");
                        categoryProducts.putExtra("backToHome", true);
                        categoryProducts.putExtra("pageTitle", title);

                        HashMap<String, String> item = new HashMap<String, String>();
                        item.put("sort", "date");
                        item.put("order", "desc");
                        // makeQuery emits keys in a fixed order, so for brandId "7" this is
                        // "&sort=date&order=desc&brand_id=7".
                        String ques = GC.makeQuery(item) + "&brand_id=" + brandId;
                        categoryProducts.putExtra("categoryUrlExtra", ques);
                        context.startActivity(categoryProducts);

                        // اگر شرایط بالا برقرار نبود و به جستجو منجر شد
                    } else if (task.equalsIgnoreCase("search") && !entry.isEmpty()) {
                        Intent categoryProducts = new Intent(context, CategoryProducts.class);
                        categoryProducts.putExtra("order", "new");
                        categoryProducts.putExtra("backToHome", true);
                        categoryProducts.putExtra("pageTitle", entry);

                        try {
                            // The search term is form-encoded before joining the query, so "red
                            // shoe" is sent as q=red+shoe while the page title keeps the raw text;
                            // if encoding throws, nothing is opened.
                            String s = URLEncoder.encode(entry, "utf-8");
                            HashMap<String, String> item = new HashMap<String, String>();
                            item.put("sort", "date");
                            item.put("order", "desc");
                            String ques = GC.makeQuery(item) + "&q=" + s;
                            categoryProducts.putExtra("categoryUrlExtra", ques);
                            context.startActivity(categoryProducts);
                        } catch (Exception error) {
                        }

                        // بازکردن لینک در مرورگر در صورتی که به
                        // هیج یک از حالت های بالا منجر نشد
                    } else {
                        gotoWebAddress(linkUrl, context);
                    }

                } else if (linkType.equalsIgnoreCase("page")) {
                    Intent htmlIntent = new Intent(context, HtmlPagesShow.class);
                    htmlIntent.putExtra("whichHtmlPage", "HtmlPage");
                    htmlIntent.putExtra("backToHome", true);
                    htmlIntent.putExtra("pageId", pageId);
                    context.startActivity(htmlIntent);

                } else if (moduleCode.equalsIgnoreCase("2102") && !pageId.isEmpty()) {
                    // A postId of "" or "0" is treated as no product, so the page itself is opened
                    // instead.
                    if (!postId.isEmpty() && !postId.equalsIgnoreCase("0")) {
                        Intent intent = new Intent(context, ProductPage.class);
                        intent.putExtra("uniqueId", postId);
                        intent.putExtra("backToHome", true);
                        intent.putExtra("productTitle", title);
                        context.startActivity(intent);

                    } else {
                        // Same test as pageIsCategory: a page with child pages in the local
                        // database opens as a category list, a page without any opens its
                        // products, newest first.
                        DBHelper localDB = ((AppStarter) context.getApplicationContext()).appDB;
                        boolean pageIsNotFinal;
                        int childPageCount = localDB.getPagesCount(pageId);
                        if (childPageCount > 0) {
                            pageIsNotFinal = true;
                        } else {
                            pageIsNotFinal = false;
                        }

                        if (pageIsNotFinal) {
                            Intent intent = new Intent(context, ShowCategory.class);
                            intent.putExtra("uniqueId", pageId);
                            intent.putExtra("backToHome", true);
                            intent.putExtra("categoryTitle", title);
                            context.startActivity(intent);
                        } else {
                            Intent categoryProducts = new Intent(context, CategoryProducts.class);
                            categoryProducts.putExtra("pageTitle", title);
                            HashMap<String, String> item = new HashMap<String, String>();
                            item.put("sort", "date");
                            item.put("order", "desc");

                            String ques = GC.makeQuery(item) + "&page_id=" + pageId;
                            categoryProducts.putExtra("categoryUrlExtra", ques);
                            categoryProducts.putExtra("order", "new");
                            categoryProducts.putExtra("backToHome", true);
                            context.startActivity(categoryProducts);
                        }
                    }

                } else if (moduleCode.equalsIgnoreCase("2101")) {
                    GC.monitorLog("Articles Item Clicks: " + postId);
                    Intent intent = new Intent(context, Article.class);
                    intent.putExtra("uniqueId", postId);
                    intent.putExtra("title", title);
                    intent.putExtra("backToHome", true);
                    context.startActivity(intent);

                } else {
                    // Any other link, including moduleCode values other than 2101 and 2102, or
                    // 2102 with an empty pageId, goes to the browser path.
                    gotoWebAddress(linkUrl, context);
                }
            }

        } catch (Exception error) {
            gotoWebAddress(linkUrl, context);
        }
    }

    /**
     * True only when Chrome is installed with a major version of at least 45, read from the text
     * before the first dot of versionName: "44.0.2403.133" gives 44 and false. A missing package,
     * a null version or a non-numeric major part all end in the catch blocks and give false.
     */
    public static boolean isSupportCustomTab(Context context) {
        String chromePackageName = "com.android.chrome";
        int chromeTargetVersion = 45;
        boolean isSupportCustomTab = false;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(chromePackageName, 0);
            String version = pInfo.versionName;
            if (version.contains(".")) {
                version = version.substring(0, version.indexOf('.'));
            }

            if (Integer.valueOf(version) >= chromeTargetVersion) {
                // Use Custom Tab to launch the url address
                isSupportCustomTab = true;
            } else {
                isSupportCustomTab = false;
            }
        } catch (PackageManager.NameNotFoundException error) {
        } catch (Exception error) {
        }

        return isSupportCustomTab;
    }

    /**
     * Keeps hue and saturation and scales the HSV value by 0.8, so a grey of 200 per channel
     * becomes about 160. HSVToColor returns an opaque color, so any alpha in mainColor is dropped.
     */
    public static int makeColorDark(int mainColor) {
        float hsv[] = new float[3];
        // convert to hsv
        Color.colorToHSV(mainColor, hsv);
        hsv[2] *= 0.8f; // value component
        return Color.HSVToColor(hsv);
    }


    /**
     * Resolves selectableItemBackground from the context's theme; the TypedArray must be recycled
     * after reading, and the drawable stays usable afterwards.
     */
    public static Drawable getSelectedItemDrawable(Context context) {
        int[] attrs = new int[]{R.attr.selectableItemBackground};
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable selectedItemDrawable = ta.getDrawable(0);
        ta.recycle();
        return selectedItemDrawable;
    }


    /**
     * Replaces each tag with a space, then a tag left open at a line break. Next it removes the
     * text before the first remaining '>' on its line, which is a tag cut off at the start.
     * Finally &nbsp; and &amp; become spaces; other entities are kept as they are.
     */
    public static String removeHtml(String html) {
        // Example: 'a">Hello <i>w</i>&amp;' becomes ' Hello  w  ': the tags go first, then the
        // leading 'a">' fragment, then the entity.
        return html.replaceAll("<(.*?)\\>", " ")
                .replaceAll("<(.*?)\\\n", " ")
                .replaceFirst("(.*?)\\>", " ")
                .replaceAll("&nbsp;", " ")
                .replaceAll("&amp;", " ");
    }


    /**
     * Turns Unix seconds into a Jalali date in Persian digits; how == 0 appends ", hour:minute".
     * Minutes are not zero-padded, so 9:05 shows as 9:5. A non-numeric number throws
     * NumberFormatException.
     */
    public static String numberToDate(String number, Context context, int how) {
        long unixTime = Long.parseLong(number);
        // AppStarter.timeZone is multiplied by 3600 and subtracted, so a value of 2 moves the time
        // back 7200 seconds; the Calendar below then applies the device's default time zone on
        // top.
        unixTime = unixTime - (int) (((AppStarter) context.getApplicationContext()).timeZone * 3600);
        Date date = new Date(unixTime * 1000L);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.MONTH is zero-based, so January reaches YearMonthDate as 0.
        String dateText = JalaliCalendar.gregorianToJalali(new JalaliCalendar.YearMonthDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))).toString() +
                ((how == 0) ? ", " + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) : "");

        return GC.toPersianNumber(dateText);
    }

    /**
     * Wraps body HTML in a page that loads bootstrap.js, global.css and theme.css by relative
     * path, so they resolve against whatever base URL the caller loads the page with.
     */
    public static StringBuilder makeHtml(String text) {
        StringBuilder sb = new StringBuilder();
        sb.append("<HTML ><HEAD><script type=\"text/javascript\" src=\"bootstrap.js\"></script>" +
                "<LINK href=\"global.css\" type=\"text/css\" rel=\"stylesheet\"/>" +
                "<LINK href=\"theme.css\" type=\"text/css\" rel=\"stylesheet\"/></HEAD><body>");
        sb.append(text);
        sb.append("</body></HTML>");
        return sb;
    }

    /**
     * Opens url in a Custom Tab tinted with the app's primary colors only when the
     * internal-browser preference is on, the url starts with the site address and Chrome supports
     * Custom Tabs; otherwise it calls urlChooser. The checks short-circuit, so the Chrome package
     * lookup runs only for site links. On the Custom Tab path context must be an Activity; any
     * exception is swallowed and nothing opens.
     */
    public static void gotoWebAddress(String url, final Context context) {
        try {
            if (GC.internalBrowserIsActive(context) && (url.startsWith(context.getString(R.string.site_address))) && GC.isSupportCustomTab(context)) {
                // Launch the pages with custom tab
                final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
                builder.setSecondaryToolbarColor(context.getResources().getColor(R.color.colorPrimaryDark));
                CustomTabsIntent customTabsIntent = builder.build();
                // When CustomTabActivityHelper calls this fallback, the url opens with a plain
                // ACTION_VIEW intent from the given activity.
                CustomTabActivityHelper.openCustomTab((Activity) context, customTabsIntent, Uri.parse(url), new CustomTabActivityHelper.CustomTabFallback() {
                    @Override
                    public void openUri(Activity activity, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        activity.startActivity(intent);
                    }
                });

            } else {
                urlChooser(context, url);
            }
        } catch (Exception e) {
        }
    }


    /**
     * URL-encodes everything after the last "?q=", later parameters included: "s?q=a b&x=1"
     * becomes "s?q=a+b%26x%3D1". It is decoded first, so an encoded query is not encoded twice.
     * A URL that starts with "?q=", or lacks it, is returned unchanged.
     */
    public static String repairQKey(String url) {
        int keyPosition = url.lastIndexOf("?q=");
        if (keyPosition > 0) {
            String mainUrl = url.substring(0, keyPosition + 3);
            String entry = url.substring(keyPosition + 3);
            try {
                // If decoding fails, as for a stray "%zz", the exception is swallowed and the raw
                // entry is appended unchanged.
                entry = URLEncoder.encode(URLDecoder.decode(entry, "utf-8"), "utf-8");

            } catch (Exception error) {
            }
            url = mainUrl + entry;
        }
        return url;
    }


    /**
     * Builds a row of allScore numbered circles with titles, each placed left of the one before
     * and joined by short lines, and adds it to dynamicLayout. currentScore is 1-based: earlier
     * steps show a check icon, it and earlier steps get their gradient colors, later steps are
     * grey with their number. allScore must be 1 to 4, since scoreTitle has four entries.
     */
    public static void showScore(Context context, int currentScore, int allScore, LinearLayout dynamicLayout) {
        String[] scoreTitle = new String[]{"بررسی سبد", "ارسال اطلاعات", "اطلاعات پرداخت", "تکمیل سفارش "};
        int[] colorCircleStart = new int[]{0xFFFEB848, 0xFFFF843E, 0xFFC74866, 0xFF8E62BB, 0xFF39B54A};
        int[] colorCircleEnd = new int[]{0xFFFFAC3E, 0xFFF1734A, 0xFFAF477A, 0xFF8764CC, 0xFF287432};
        int noDoneColor = 0xFFC6C6C6;

        // Each column gets an equal share of the screen width in dp, e.g. 360 dp over 4 steps
        // gives 90 dp; 80 dp is used only when the width reads as 0.
        int screenWidthInDIP = GC.getScreenWidthInDIP(context);
        int scoreTitleWidth, scoreCircleWidth = 30;
        if (screenWidthInDIP > 0) {
            scoreTitleWidth = (screenWidthInDIP / allScore);
        } else {
            scoreTitleWidth = 80;
        }
        int[] scoreIds = new int[5];
        int[] scoreConnectorIds = new int[5];

        RelativeLayout paymentScore;
        View scoreLayoutXML = LayoutInflater.from(context).inflate(R.layout.score_layout, null);
        paymentScore = (RelativeLayout) scoreLayoutXML.findViewById(R.id.payment_score);
        // Every step and connector gets a fixed resource id so the RelativeLayout rules below can
        // place each one LEFT_OF the previous one.
        for (int counter = 0; counter < allScore; counter++) {
            LinearLayout scoreLayout = new LinearLayout(context);
            switch (counter) {
                case 0:
                    scoreIds[counter] = R.id.scoreNumber1;
                    break;
                case 1:
                    scoreIds[counter] = R.id.scoreNumber2;
                    break;
                case 2:
                    scoreIds[counter] = R.id.scoreNumber3;
                    break;
                case 3:
                    scoreIds[counter] = R.id.scoreNumber4;
                    break;
                case 4:
                    scoreIds[counter] = R.id.scoreNumber5;
                    break;
            }
            scoreLayout.setId(scoreIds[counter]);
            LinearLayout scoreInfo = new LinearLayout(context);
            scoreInfo.setGravity(Gravity.CENTER);
            scoreInfo.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams scoreInfoLP = new LinearLayout.LayoutParams(GC.dpToPx(scoreTitleWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
            scoreInfo.setLayoutParams(scoreInfoLP);

            LinearLayout scoreCircle = new LinearLayout(context);
            LinearLayout.LayoutParams circleLP = new LinearLayout.LayoutParams(GC.dpToPx(scoreCircleWidth), GC.dpToPx(scoreCircleWidth));
            scoreCircle.setLayoutParams(circleLP);
            scoreCircle.setGravity(Gravity.CENTER);

            // With currentScore 3, steps 1 and 2 show the check icon and step 3 shows its number.
            if (counter < (currentScore - 1)) {
                ImageView doneImage = new ImageView(context);
                doneImage.setImageResource(R.drawable.ic_done_24dp);
                scoreCircle.addView(doneImage);

            } else {
                TypefacedTextView scoreNumber = new TypefacedTextView(context);
                scoreNumber.setText(GC.toPersianNumber(String.valueOf(counter + 1)));
                scoreNumber.setTextColor(Color.WHITE);
                scoreNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                scoreCircle.addView(scoreNumber);
            }

            // Set the circle background
            GradientDrawable gdCircle;
            // The current step keeps its number but already gets its gradient, unlike later steps.
            if (counter == (currentScore - 1) || counter < (currentScore - 1)) {
                gdCircle = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{colorCircleStart[counter], colorCircleEnd[counter]});

            } else {
                gdCircle = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{noDoneColor, noDoneColor});
            }

            gdCircle.setShape(GradientDrawable.OVAL);
            scoreCircle.setBackgroundDrawable(gdCircle);

            TypefacedTextView scoreTitleText = new TypefacedTextView(context);
            scoreTitleText.setTextColor(Color.parseColor("#272727"));
            scoreTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            scoreTitleText.setText(scoreTitle[counter]);
            scoreTitleText.setPadding(GC.dpToPx(2), GC.dpToPx(5), GC.dpToPx(2), 0);
            scoreTitleText.setGravity(Gravity.CENTER);

            scoreInfo.addView(scoreCircle);
            scoreInfo.addView(scoreTitleText);
            scoreLayout.addView(scoreInfo);

            if (counter < (allScore - 1)) {
                View scoreConnector = new View(context);
                switch (counter) {
                    case 0:
                        scoreConnectorIds[counter] = R.id.scoreConnector1;
                        break;
                    case 1:
                        scoreConnectorIds[counter] = R.id.scoreConnector2;
                        break;
                    case 2:
                        scoreConnectorIds[counter] = R.id.scoreConnector3;
                        break;
                    case 3:
                        scoreConnectorIds[counter] = R.id.scoreConnector4;
                        break;
                    case 4:
                        scoreConnectorIds[counter] = R.id.scoreConnector5;
                        break;
                }
                scoreConnector.setId(scoreConnectorIds[counter]);
                // A connector is as long as the column minus one circle, spanning from one
                // circle's edge to the next: 60 dp when columns are 90 dp wide. The 15 dp top
                // margin puts the 2 dp line at half the 30 dp circle height.
                RelativeLayout.LayoutParams connectorLP = new RelativeLayout.LayoutParams(GC.dpToPx((scoreTitleWidth - scoreCircleWidth)), GC.dpToPx(2));
                if (counter > 0) {
                    connectorLP.setMargins(0, GC.dpToPx(15), GC.dpToPx(scoreCircleWidth), 0);
                    connectorLP.addRule(RelativeLayout.LEFT_OF, scoreConnectorIds[counter - 1]);

                } else {
                    // The first connector starts at the first circle's left edge, half the free
                    // space plus a circle from the right: (90 - 30) / 2 + 30 = 75 dp. Each later
                    // one sits left of the previous connector with a circle's width between them.
                    connectorLP.setMargins(0, GC.dpToPx(15), GC.dpToPx(((scoreTitleWidth - scoreCircleWidth) / 2) + scoreCircleWidth), 0);
                }

                scoreConnector.setLayoutParams(connectorLP);

                GradientDrawable gdConnector;
                // RIGHT_LEFT puts the first color on the right, beside the earlier step: a
                // finished link fades from this step's end color to the next step's start color,
                // the link after the current step fades to grey, and later links are plain grey.
                if (counter < (currentScore - 1)) {
                    gdConnector = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{colorCircleEnd[counter], colorCircleStart[counter + 1]});

                } else if (counter == (currentScore - 1)) {
                    gdConnector = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{colorCircleStart[counter], noDoneColor});

                } else {
                    gdConnector = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[]{noDoneColor, noDoneColor});
                }

                gdConnector.setShape(GradientDrawable.RECTANGLE);
                scoreConnector.setBackgroundDrawable(gdConnector);
                paymentScore.addView(scoreConnector);
            }

            if (counter > 0) {
                // The first step has no rule; each later step is placed left of the previous step,
                // so the row grows leftward.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.LEFT_OF, scoreIds[counter - 1]);
                scoreLayout.setLayoutParams(params);
            }

            paymentScore.addView(scoreLayout);
        }

        dynamicLayout.addView(scoreLayoutXML);
    }


    /**
     * Maps a numeric theme to a template layout; 5, 8 and 9 share template 5, and any other value
     * falls back to template 1.
     */
    public static int getXmlId(int theme) {
        int xmlID;
        switch (theme) {
            case 1:
                xmlID = R.layout.infinity_template1;
                break;
            case 2:
                xmlID = R.layout.infinity_template2;
                break;
            case 3:
                xmlID = R.layout.infinity_template3;
                break;
            case 4:
                xmlID = R.layout.infinity_template4;
                break;
            case 5:
            case 8:
            case 9:
                xmlID = R.layout.infinity_template5;
                break;
            case 6:
                xmlID = R.layout.infinity_template6;
                break;
            case 7:
                xmlID = R.layout.infinity_template7;
                break;
            default:
                xmlID = R.layout.infinity_template1;
                break;
        }

        return xmlID;
    }

    /**
     * Same lookup by theme name; "article" maps to a header layout rather than a template, unknown
     * names give template 1, and a null theme throws NullPointerException from the string switch.
     */
    public static int getXmlId(String theme) {
        int xmlID;
        switch (theme) {
            case "normal":
                xmlID = R.layout.infinity_template1;
                break;
            case "box_in_all":
                xmlID = R.layout.infinity_template8;
                break;
            case "box_in_body":
                xmlID = R.layout.infinity_template3;
                break;
            case "box_in_head":
                xmlID = R.layout.infinity_template4;
                break;
            case "border":
                xmlID = R.layout.infinity_template5;
                break;
            case "special":
                xmlID = R.layout.infinity_template7;
                break;
            case "article":
                xmlID = R.layout.widget_header5;
                break;
            default:
                xmlID = R.layout.infinity_template1;
                break;
        }

        return xmlID;
    }

    /**
     * Opens a page as a category list when it has child pages in the local database, otherwise its
     * products. Unlike gotoPageByInfo, no backToHome flag is sent and the product query holds only
     * the page id, without sort or order.
     */
    public static void showCategoryPage(Context mContext, String pageId, String title) {
        DBHelper localDB = ((AppStarter) mContext.getApplicationContext()).appDB;
        int childPageCount = localDB.getPagesCount(pageId);
        if (childPageCount > 0) {
            Intent categoryIntent = new Intent(mContext, ShowCategory.class);
            categoryIntent.putExtra("uniqueId", pageId);
            categoryIntent.putExtra("categoryTitle", title);
            mContext.startActivity(categoryIntent);

        } else {
            Intent categoryProducts = new Intent(mContext, CategoryProducts.class);
            categoryProducts.putExtra("categoryUrlExtra", "&page_id=" + pageId);
            categoryProducts.putExtra("pageTitle", title);
            categoryProducts.putExtra("order", "new");
            mContext.startActivity(categoryProducts);
        }
    }

    // for debugging apps the result show in Log
    public static void monitorLog(String message) {
        // Writes at error level under one fixed tag, so all these messages can be filtered
        // together.
        if (debugMode) {
            Log.e("Me!!!", message);
        }
    }

    /**
     * True when the local database holds at least one child page for pageId, so the page opens as
     * a category rather than a product list.
     */
    public static boolean pageIsCategory(Context mContext, String pageId) {
        DBHelper localDB = ((AppStarter) mContext.getApplicationContext()).appDB;
        boolean pageIsNotFinal;
        int childPageCount = localDB.getPagesCount(pageId);
        if (childPageCount > 0) {
            pageIsNotFinal = true;
        } else {
            pageIsNotFinal = false;
        }
        return pageIsNotFinal;
    }

    /**
     * Compares case-insensitively with the site address, with or without one trailing slash; any
     * added path or query gives false.
     */
    public static boolean checkUrlIsHome(Context context, String url) {
        if (url.equalsIgnoreCase(context.getString(R.string.site_address)) ||
                url.equalsIgnoreCase(context.getString(R.string.site_address) + "/")) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Form-encodes a value as UTF-8: spaces become '+', so "a b&c" becomes "a+b%26c". If encoding
     * throws, as for a null key, the key is returned unchanged.
     */
    public static String repairKeys(String key) {
        try {
            key = URLEncoder.encode(key, "utf-8");

        } catch (Exception e) {
        }

        return key;
    }

    public static boolean isEmailValid(String email) {
        Pattern pattern;
        Matcher matcher;
        String EMAIL_PATTERN = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
        pattern = Pattern.compile(EMAIL_PATTERN, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Reads from the app's private preference file; def is unboxed for getBoolean, so a null
     * default throws.
     */
    public static boolean getBooleanPreference(Context context, String preference, Boolean def) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        return pref.getBoolean(preference, def);
    }

    public static void setBooleanPreference(Context context, String preference, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(preference, value);
        // commit writes synchronously and its boolean result is ignored, so a failed write goes
        // unreported.
        editor.commit();
    }

    /**
     * A missing key gives ""; the int and long readers below give 0.
     */
    public static String getStringPreference(Context context, String preference) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        return pref.getString(preference, "");
    }

    public static void setStringPreference(Context context, String preference, String value) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(preference, value);
        editor.commit();
    }

    public static int getIntPreference(Context context, String preference) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        return pref.getInt(preference, 0);
    }

    public static long getLongPreference(Context context, String preference) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        return pref.getLong(preference, 0);
    }

    public static void setLongPreference(Context context, String preference, long value) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(preference, value);
        editor.commit();
    }

    /**
     * Width in pixels from the context's current display metrics, so it changes with orientation.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }


    /**
     * pxToDp divides by the system density, e.g. 1080 px at density 3 gives 360 dp.
     */
    public static int getScreenWidthInDIP(Context mContext) {
        return pxToDp(GC.getScreenWidth(mContext));
    }


    /**
     * Defaults to true, so the internal browser is used until the preference is written as false.
     */
    public static boolean internalBrowserIsActive(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_key), Context.MODE_PRIVATE);
        return pref.getBoolean("internalBrowserStatus", true);
    }

    /**
     * Sends a screen view only when checkAnalytic allows it; TrackAnalyticEvent below uses the
     * same gate.
     */
    public static void TrackAnalyticPage(Context context, String pageTitle) {

        if ((checkAnalytic(context))) {
            AppStarter.getInstance().trackScreenView(pageTitle);
        }
    }

    public static void TrackAnalyticEvent(Context context, String category, String action, String label, Long value) {
        if (checkAnalytic(context)) {
            AppStarter.getInstance().trackEvent(category, action, label, value);
        }
    }

    // This method is for changing the image size to match the screen size
    public static String makeImageUrlByDeviceWidth(Context context, String url, int rowCounter) {
        // Inserts "_<width>x" before the text from the last dot: with a 1080 px screen and 2 per
        // row, "img/a.jpg" becomes "img/a_480x.jpg". A url with no dot, or whose only dot is its
        // first character, is returned as is.
        int extPos = url.lastIndexOf(".");
        if (extPos > 0) {
            String extension = url.substring(extPos);
            url = url.substring(0, extPos);
            url += "_" + getRowImageWidth(context, rowCounter) + "x" + extension;
        }
        return url;
    }

    /**
     * Rounds the width per item down to a multiple of 160 px, never below 160: 1080 / 3 = 360
     * gives 320, and 1080 / 8 = 135 gives 160. rowCounter 0 throws ArithmeticException.
     */
    public static int getRowImageWidth(Context context, int rowCounter) {
        int screenWidth = getScreenWidth(context) / rowCounter;
        if (screenWidth < 160) {
            screenWidth = 160;
        }

        int screenColumn = (screenWidth / 160);
        return screenColumn * 160;
    }

    public static void trackPageTitleInAnalytic(Context context) {
        // Uses the simple class name of the context as the screen title, e.g. the name of the
        // calling Activity subclass.
        TrackAnalyticPage(context, context.getClass().getSimpleName());
    }

    /**
     * Empties the basket session and count both on AppStarter and in the local database, keeping
     * the two in step; sign-in data is left alone.
     */
    public static void clearSession(Context context) {
        DBHelper localDB = ((AppStarter) context.getApplicationContext()).appDB;

        ((AppStarter) context.getApplicationContext()).basketSession = "";
        ((AppStarter) context.getApplicationContext()).basketCount = 0;
        localDB.updateInfo(15, "basketCount", "0");
        localDB.updateInfo(14, "basketSession", "");
    }

    /**
     * Clears sign-in, key, nickname, active address and payment method on AppStarter and writes
     * matching empty values to the database; the basket is left as it is, and clearSession resets
     * it separately.
     */
    public static void signOut(Context context) {
        AppStarter ctx = ((AppStarter) context.getApplicationContext());
        DBHelper localDB = ctx.appDB;
        ctx.signIn = false;
        ctx.privateKey = "";
        ctx.userNickName = "";
        ctx.activeAddressId = "";
        ctx.paymentMethodId = "";
        localDB.updateInfo(11, "privatekey", "");
        localDB.updateInfo(12, "userNickName", "");
        localDB.updateInfo(9, "signin", "0");
        localDB.updateInfo(18, "activeAddressId", "");
        localDB.updateInfo(19, "bankPostMethodId", "");
    }


    // Appends the stored uid parameter to the address
    public static String addUidToAddress(Context context, String Address, String addStatus) {
        // addStatus is the separator written before "uid=", e.g. "page?a=1" with "&" and uid 42
        // gives "page?a=1&uid=42"; an empty stored uid returns Address unchanged.
        String uid = context.getSharedPreferences(context.getString(R.string.preference_key), Context.MODE_PRIVATE).getString("uid", "");
        String outPut = Address;
        outPut += (uid != null && !uid.isEmpty()) ? addStatus + "uid=" + uid : "";
        return outPut;
    }

    // Stores the signed-in user's data locally and sends the device info to the server
    public static void signInDone(Context context, String receivedPrivateKey, SiteUserItem siteUser) {

        new DBHelper(context);

        ((AppStarter) context.getApplicationContext()).privateKey = receivedPrivateKey;
        ((AppStarter) context.getApplicationContext()).userNickName = siteUser.getNickname();
        ((AppStarter) context.getApplicationContext()).signIn = true;

        DBHelper localDB = new DBHelper(context);
        localDB.updateInfo(11, "privatekey", receivedPrivateKey);

        // A user with no nickname is shown by username, both in memory and in the database row
        // written next.
        if (siteUser.getNickname().isEmpty()) {
            siteUser.setNickname(siteUser.getUsername());
            ((AppStarter) context.getApplicationContext()).userNickName = siteUser.getNickname();
        }
        localDB.updateInfo(12, "userNickName", siteUser.getNickname());
        localDB.updateInfo(9, "signin", "1");
        // makeToast creates a Toast, so this method must run on a thread with a Looper, usually
        // the main thread.
        makeToast(context, context.getString(R.string.login_done));

        // At log in time send devices info to server
        SharedPreferences signPref = context.getSharedPreferences("ah_firebase", Context.MODE_PRIVATE);
        // The Firebase registration id comes from the separate "ah_firebase" file, not the app's
        // preference file; null means none has been stored.
        final String regId = signPref.getString("regId", null);


        // Registration runs on its own thread, so sign-in finishes without waiting for the
        // request.
        if (regId != null) {
            monitorLog("Login With FireBase Reg Id");
            Thread RegisterIDThread = new RegisterFirebaseRegId(context, regId);
            RegisterIDThread.start();

        } else {
            monitorLog("Login Without FireBase Reg Id");
        }

        // Email, mobile and username go into the same "ah_firebase" file; commit blocks until they
        // are written.
        SharedPreferences.Editor editor = signPref.edit();
        editor.putString("signInEmail", siteUser.getEmail());
        editor.putString("signInMobile", siteUser.getMobile());
        editor.putString("signInUser", siteUser.getUsername());
        editor.commit();
    }

    /**
     * Rebuilds rememberText from empty on each call; outside debug mode it stays empty and nothing
     * is shown. In debug mode it lists reminders, adding one when method2_login_email_enable is
     * true, joined with commas, then shown as a toast and logged.
     */
    public static void showRememberText(Context context) {
        ((AppStarter) context.getApplicationContext()).rememberText = "";
        if (GC.debugMode) {
            ((AppStarter) context.getApplicationContext()).rememberText += ",  GC.debugMode is True Please Set That False";
            ((AppStarter) context.getApplicationContext()).rememberText += ", Plaese Comment GC.showRememberText() Method";
            if (context.getResources().getBoolean(R.bool.method2_login_email_enable)) {
                ((AppStarter) context.getApplicationContext()).rememberText += ", Plaese method2_login_email_enable field in App Config Set To False";
            }

            GC.makeToast(context, ((AppStarter) context.getApplicationContext()).rememberText);
            GC.monitorLog(((AppStarter) context.getApplicationContext()).rememberText);
        }
    }


    /**
     * Returns the named attribute of the first element called itemName as a boolean. The XML comes
     * from AppStarter.dynamicConfigXml when R.bool.get_config_from_net is true, else from the
     * bundled assets config.xml. A missing element, a parse error or a read error gives false, and
     * a missing attribute parses as false too.
     */
    public static Boolean getBoolConfig(Context context, String itemName, String itemProperty) {
        InputStream in_s = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            if (context.getResources().getBoolean(R.bool.get_config_from_net)) {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) context.getApplicationContext()).dynamicConfigXml));

            } else {
                in_s = context.getAssets().open("config.xml");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in_s, null);
            }

            int eventType = parser.getEventType();
            // The first match wins at any depth; later elements with the same name are never read.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equals(itemName)) {
                            return Boolean.parseBoolean(parser.getAttributeValue(null, itemProperty));
                        }

                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Only the asset stream needs closing; the string source holds nothing to release.
            if (in_s != null) try { in_s.close(); } catch (IOException e) { }
        }
        return false;
    }


    public static int getIntConfig(Context context, String itemName, String itemProperty) {
        InputStream in_s = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            if (context.getResources().getBoolean(R.bool.get_config_from_net)) {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) context.getApplicationContext()).dynamicConfigXml));

            } else {
                in_s = context.getAssets().open("config.xml");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in_s, null);
            }

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equals(itemName)) {
                            // A missing or non-numeric attribute throws NumberFormatException,
                            // which is not among the exceptions caught here, so it reaches the
                            // caller.
                            return Integer.parseInt(parser.getAttributeValue(null, itemProperty));
                        }

                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in_s != null) try { in_s.close(); } catch (IOException e) { }
        }
        // -1 is returned when no element matches or parsing fails.
        return -1;
    }


    public static String getStringConfig(Context context, String itemName, String itemProperty) {
        InputStream in_s = null;
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            if (context.getResources().getBoolean(R.bool.get_config_from_net)) {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) context.getApplicationContext()).dynamicConfigXml));
            } else {
                in_s = context.getAssets().open("config.xml");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in_s, null);
            }

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equals(itemName)) {
                            // Unlike the boolean and int readers, a missing attribute comes back
                            // as null, not as the "" default below.
                            return parser.getAttributeValue(null, itemProperty);
                        }

                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in_s != null) try { in_s.close(); } catch (IOException e) { }
        }
        return "";
    }

    /**
     * Collects the attributes of elements inside the first itemName element whose names start with
     * "item", keeping only those with show="true" in any case, in document order. Example: for
     * <menu><item1 title="A" show="true"/><item2 title="B" show="false"/></menu> and "menu", the
     * list holds one map {title=A, show=true}. On a parse or read error, whatever was gathered so
     * far is returned.
     */
    public static List<HashMap<String, String>> getItemsConfig(Context context, String itemName) {
        boolean itemsTag = false, breakLoop = false;
        int itemNumber = 0;
        InputStream in_s = null;
        List<HashMap<String, String>> listOfItems = new ArrayList<HashMap<String, String>>();

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            if (context.getResources().getBoolean(R.bool.get_config_from_net)) {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) context.getApplicationContext()).dynamicConfigXml));
            } else {
                in_s = context.getAssets().open("config.xml");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in_s, null);
            }

            int eventType = parser.getEventType();
            String name;

            while (eventType != XmlPullParser.END_DOCUMENT && !breakLoop) {
                name = null;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (!itemsTag && name.equals(itemName)) {
                            itemsTag = true;

                        } else if (itemsTag && name.startsWith("item")) {
                            int attrCount = parser.getAttributeCount();
                            HashMap<String, String> hashItem = new HashMap<String, String>();
                            boolean show = false;
                            for (int count = 0; count <= (attrCount - 1); count++) {
                                hashItem.put(parser.getAttributeName(count), parser.getAttributeValue(count));
                                if (!show && parser.getAttributeName(count).equalsIgnoreCase("show") &&
                                        parser.getAttributeValue(count).equalsIgnoreCase("true")) {
                                    show = true;
                                }
                            }
                            if (show) {
                                // itemNumber always equals the list size here, so this appends.
                                listOfItems.add(itemNumber, hashItem);
                                itemNumber++;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        // Stopping at the closing tag keeps elements of later sections out of the
                        // list.
                        if (name.equals(itemName) && itemsTag) {
                            itemsTag = false;
                            breakLoop = true;
                        }
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in_s != null) try { in_s.close(); } catch (IOException e) { }
        }

        return listOfItems;
    }


    /**
     * Copies every attribute, name included, of each <items> element whose name attribute equals
     * itemName: <items name="home" color="red"/> with "home" gives {name=home, color=red}. The
     * whole document is scanned, so when several such elements match, a later value replaces an
     * earlier one under the same key.
     */
    public static HashMap<String, String> getTagConfig(Context context, String itemName) {
        boolean itemsTag = false, breakLoop = false;
        InputStream in_s = null;
        HashMap<String, String> listOfConfig = new HashMap<String, String>();

        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();

            if (context.getResources().getBoolean(R.bool.get_config_from_net)) {
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(new StringReader(((AppStarter) context.getApplicationContext()).dynamicConfigXml));
            } else {
                in_s = context.getAssets().open("config.xml");
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in_s, null);
            }

            int eventType = parser.getEventType();
            String name;

            while (eventType != XmlPullParser.END_DOCUMENT && !breakLoop) {
                name = null;
                String findName = parser.getAttributeValue(null, "name");
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (!itemsTag && name.equals("items") && findName.equals(itemName)) {
                            int attrCount = parser.getAttributeCount();
                            for (int count = 0; count <= (attrCount - 1); count++) {
                                listOfConfig.put(parser.getAttributeName(count), parser.getAttributeValue(count));
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("items") && itemsTag) {
                            itemsTag = false;
                            breakLoop = true;
                        }
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in_s != null) try { in_s.close(); } catch (IOException e) { }
        }

        return listOfConfig;
    }

    // make query with extra and common information
    public static String makeQuery(HashMap<String, String> item) {
        // Builds a product-list query with keys in a fixed order, each as "&key=value" and skipped
        // when missing or empty, so it needs an address that already holds a '?'. "off" and
        // "special" become 1 only for "true" in any case, else 0. Values are not encoded here.
        // Example: {sort=date, order=desc, off=true, limit=10} gives
        // "&sort=date&order=desc&off=1&limit=10".
        String result = "";

        result += (item.get("sort") != null && !item.get("sort").isEmpty()) ? "&sort=" + item.get("sort") : "";
        result += (item.get("order") != null && !item.get("order").isEmpty()) ? "&order=" + item.get("order") : "";

        if (item.get("off") != null && !item.get("off").isEmpty()) {
            boolean off = Boolean.parseBoolean(item.get("off"));
            result += "&off=" + ((off) ? "1" : "0");
        }

        if (item.get("special") != null && !item.get("special").isEmpty()) {
            boolean special = Boolean.parseBoolean(item.get("special"));
            result += "&special=" + ((special) ? "1" : "0");
        }

        result += (item.get("status") != null && !item.get("status").isEmpty()) ? "&status=" + item.get("status") : "";
        result += (item.get("relateto") != null && !item.get("relateto").isEmpty()) ? "&relateto=" + item.get("relateto") : "";
        result += (item.get("brand_id") != null && !item.get("brand_id").isEmpty()) ? "&brand_id=" + item.get("brand_id") : "";
        result += (item.get("page_id") != null && !item.get("page_id").isEmpty()) ? "&page_id=" + item.get("page_id") : "";
        result += (item.get("q") != null && !item.get("q").isEmpty()) ? "&q=" + item.get("q") : "";
        result += (item.get("limit") != null && !item.get("limit").isEmpty()) ? "&limit=" + item.get("limit") : "";
        return result;
    }


    /**
     * True when the preference file holds a string under tagItem, even an empty one.
     */
    public static boolean checkConfigTagExist(Context mContext, String tagItem) {
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_key), Context.MODE_PRIVATE);
        String value = pref.getString(tagItem, null);
        return value != null;
    }


    /**
     * True only for a stored "true" in any case; a missing key or any other value gives false.
     */
    public static boolean checkConfigTag(Context mContext, String tagItem) {
        SharedPreferences pref = mContext.getSharedPreferences(mContext.getString(R.string.preference_key), Context.MODE_PRIVATE);
        String value = pref.getString(tagItem, null);
        return value != null && value.equalsIgnoreCase("true");
    }

    // "google_analytic"
    public static boolean checkAnalytic(Context mContext) {
        // A value stored under this key in the preference file overrides the
        // R.bool.google_analytic resource, which is used only when the key was never written.
        if (checkConfigTagExist(mContext.getApplicationContext(), "google_analytic")) {
            return checkConfigTag(mContext.getApplicationContext(), "google_analytic");

        } else {
            return mContext.getResources().getBoolean(R.bool.google_analytic);
        }
    }


    /**
     * Plain holder for five values as strings; creating one logs a message when debugMode is on.
     */
    public static class minimumFields {
        public String Signin;
        public String privatekey;
        public String userNickName;
        public String basketSession;
        public String basketCount;

        public minimumFields(String Signin, String privatekey, String userNickName, String basketSession, String basketCount) {
            GC.monitorLog("Database Version Changed!!!");
            this.Signin = Signin;
            this.privatekey = privatekey;
            this.userNickName = userNickName;
            this.basketSession = basketSession;
            this.basketCount = basketCount;
        }
    }


    /**
     * Sends the device model, the Firebase registration id and AppStarter.appVersion as a POST
     * through WebRequest on its own thread; an empty id sends nothing. Errors are swallowed and
     * logged only in debug mode.
     */
    public static class RegisterFirebaseRegId extends Thread {
        Context mContext;
        String regId;

        public RegisterFirebaseRegId(Context context, String token) {
            mContext = context;
            regId = token;
        }

        @Override
        public void run() {
            GC.monitorLog("Firebase reg id: " + regId);
            if (!TextUtils.isEmpty(regId)) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("device_model", Build.MODEL);
                params.put("reg_id", regId);
                params.put("version", ((AppStarter) mContext.getApplicationContext()).appVersion);
                try {
                    WebRequest webRequest = new WebRequest();
                    // The URL is R.string.siteApiUrl followed by R.string.firebase_device_url, and
                    // the application context is passed on rather than the context given.
                    webRequest.makeWebServiceCall(mContext.getApplicationContext(), mContext.getResources().getString(R.string.siteApiUrl) + mContext.getResources().getString(R.string.firebase_device_url), "POST", params);

                } catch (Exception error) {
                    GC.monitorLog("Error in Register Device Reg_id");
                }
            }
        }
    }


    /**
     * Scales the color's existing alpha by ratio and keeps its RGB: 0xFF112233 with 0.5 gives
     * alpha round(127.5) = 128, so 0x80112233.
     */
    public static int getColorWithAlpha(int color, float ratio) {
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }
}
