/*
 * TextView that applies the application's bold or light font, can paint a red diagonal strike
 * across itself, and can render HTML with clickable links. setTextViewHTML converts the HTML and
 * swaps each URL span for a custom span through makeLinkClickable; a click on a site address
 * outside the static folder starts a GetPageInfo request, while any other address goes to
 * GC.gotoWebAddress. getPageInfoFinished hands resolved page details to GC.gotoPageByInfo. The
 * linkUrl field is shared by all link clicks and holds the last clicked address.
 */
package com.brareza.doorehami.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customclasses.GetPageInfo;
import com.brareza.doorehami.customclasses.HtmlRemoteImageGetter;
import com.brareza.doorehami.customclasses.HtmlTagHandler;

public class TypefacedTextView extends TextView implements GetPageInfo.GetInfo{
    private boolean isBold;
    private Context context;
    /**
     * Set from the isStrike attribute; makes onDraw add a diagonal line over the text.
     */
    private boolean customStrike;

    public TypefacedTextView(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        context = _context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontStyle);
        // Only attributes present in XML are visited, so missing ones keep their false default.
        final int N = typedArray.getIndexCount();
        for(int i = 0; i < N; ++i)
        {
            int attr = typedArray.getIndex(i);

            switch (attr)
            {
                case R.styleable.CustomFontStyle_isBold:
                    isBold = typedArray.getBoolean(attr, false);
                    break;
                case R.styleable.CustomFontStyle_isStrike:
                    customStrike = typedArray.getBoolean(attr, false);
                    break;
            }
        }

        typedArray.recycle();

        Typeface typeface;
        if (isBold)
            typeface = ((AppStarter) context.getApplicationContext()).getBoldFont();
        else
            typeface = ((AppStarter) context.getApplicationContext()).getLightFont();

        setTypeface(typeface);
    }

    /**
     * Views created in code have no attributes, so they get the light font and no strike.
     */
    public TypefacedTextView(Context _context) {
        super(_context);
        context = _context;

        Typeface typeface= ((AppStarter)context.getApplicationContext()).getLightFont();
        setTypeface(typeface);
    }


    /**
     * The new span keeps the URL span's start, end and flags, and the URL span is then removed so
     * only the custom click handler remains on that text.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            @Override
            public void onClick(View view)
            {
                // Site links are resolved in-app, other links open externally
                try{
                    linkUrl=span.getURL();
                    GC.monitorLog("linkUrl: " + linkUrl);
                    // Addresses under the static folder are excluded, so they go to
                    // GC.gotoWebAddress like outside links.
                    if(linkUrl.startsWith(context.getString(R.string.site_address)) && !linkUrl.startsWith(context.getString(R.string.site_static_folder))) {
                        new GetPageInfo(context).execute(linkUrl, "");
                    } else {
                        GC.gotoWebAddress(linkUrl , context);
                    }
                } catch (Exception e) {
                    // Any exception from the click handling ends here and is only logged.
                    GC.monitorLog("Error in Site Link");
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    public void setTextViewHTML(String html)
    {
        HtmlTagHandler htmlTagHandler = new HtmlTagHandler();
        // The remote image getter and the tag handler are passed to Html.fromHtml, and copying the
        // result into a SpannableStringBuilder makes its spans replaceable.
        CharSequence sequence = Html.fromHtml(html,  new HtmlRemoteImageGetter(this, context.getApplicationContext()), htmlTagHandler);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        setText(strBuilder);
        // Without this movement method the clickable spans would not receive taps.
        setMovementMethod(LinkMovementMethod.getInstance());
        // clicking on a link will work, but not any other text
    }

    private String linkUrl="";

    @Override
    public void getPageInfoFinished(String linkUrl, String linkType, String pageId,String postId,String moduleCode,String title,String brandId,String task,String entry) {
        GC.gotoPageByInfo(context, linkUrl, linkType, pageId,postId, moduleCode,title, brandId,task,entry);
    }

    @Override
    protected void onDraw(Canvas c){
        if(!customStrike) super.onDraw(c);
        else {
            // In strike mode the text is drawn first, then a 3 px anti-aliased red line runs from
            // 10 px inside the top-right corner to 25 px from the left and 10 px above the bottom;
            // for a 200 by 60 view that is (190, 10) to (25, 50).
            Paint mPaint=new Paint();
            mPaint.setColor(Color.parseColor("#fc0202"));
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setStrikeThruText(true);
            mPaint.setStrokeWidth(3);
            mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            super.onDraw(c);
            float width = this.getWidth();
            float height = this.getHeight();
            c.drawLine(width-10,10,25,height-10,mPaint);
        }
    }
}
