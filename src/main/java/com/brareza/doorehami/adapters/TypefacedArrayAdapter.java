/*
 * Lets ArrayAdapter build each row and drop-down row as usual, then sets the light typeface from
 * the AppStarter application on the returned view. The font is set again on every bind, recycled
 * views included, and views that are not TextViews pass through untouched.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brareza.doorehami.AppStarter;

import java.util.List;

/**
 * ArrayAdapter whose rows and drop-down rows use the app's light font. The row layout's root must
 * be a TextView.
 */
public class TypefacedArrayAdapter<T> extends ArrayAdapter<T> {

    public TypefacedArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return applyFont(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return applyFont(super.getDropDownView(position, convertView, parent));
    }

    private View applyFont(View view) {
        // The application context must be an AppStarter, or the cast below throws.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(((AppStarter) getContext().getApplicationContext()).getLightFont());
        }
        return view;
    }
}
