/*
 * EditText that takes the bold or light font from the application, chosen by the isBold attribute
 * of the CustomFontStyle styleable when created from XML; instances created in code use the light
 * font.
 */
package com.brareza.doorehami.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.R;

public class TypefacedEditText extends EditText {
    private boolean isBold;
    private Context context;

    public TypefacedEditText(Context _context, AttributeSet attrs) {
        super(_context, attrs);
        context = _context;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontStyle);
        // Only attributes actually set in XML are returned by getIndex, so an unset isBold leaves
        // the field false.
        final int N = typedArray.getIndexCount();
        for(int i = 0; i < N; ++i)
        {
            int attr = typedArray.getIndex(i);

            switch (attr) {
                case R.styleable.CustomFontStyle_isBold:
                    isBold = typedArray.getBoolean(attr, false);
                default:
                    break;
            }
        }

        // Recycled once all attributes are read, as TypedArray requires.
        typedArray.recycle();

        Typeface typeface;
        if (isBold)
            typeface = ((AppStarter) context.getApplicationContext()).getBoldFont();
        else
            typeface = ((AppStarter) context.getApplicationContext()).getLightFont();

        setTypeface(typeface);
    }


    public TypefacedEditText(Context _context) {
        super(_context);
        context = _context;

        Typeface typeface= ((AppStarter)context.getApplicationContext()).getLightFont();
        setTypeface(typeface);
    }
}
