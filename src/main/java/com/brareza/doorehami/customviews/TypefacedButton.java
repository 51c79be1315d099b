/*
 * Button that replaces its typeface with the application's light font in both constructors; the
 * application context must be an AppStarter, or the cast fails.
 */
package com.brareza.doorehami.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.brareza.doorehami.AppStarter;

public class TypefacedButton extends Button{
    public TypefacedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        Typeface typeface= ((AppStarter)context.getApplicationContext()).getLightFont();

        setTypeface(typeface);
    }

    public TypefacedButton(Context context) {
        super(context);
        Typeface typeface= ((AppStarter)context.getApplicationContext()).getLightFont();

        setTypeface(typeface);
    }
}
