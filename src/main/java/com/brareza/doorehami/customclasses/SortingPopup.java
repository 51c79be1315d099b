/*
 * Shows a dialog of four sort choices as radio buttons in the given typeface, with the current
 * order already checked. Choosing a different order stores it and reports it through GetWhichOrder
 * before the dialog closes; choosing the current order just closes it. The dialog width is the
 * screen width divided by 1.2, and its height wraps the content.
 */
package com.brareza.doorehami.customclasses;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;

import com.brareza.doorehami.R;

public class SortingPopup extends Dialog {

    public interface GetWhichOrder {
        void onOrderClick(String order);
    }

    public Activity activity;
    /**
     * Recognised values are "new", "top", "ascPrice" and "descPrice", compared case-insensitively;
     * any other value leaves no button checked. The constructor always replaces this default, and
     * a null order throws in onCreate.
     */
    String order = "new";
    public GetWhichOrder getWhichOrder;
    Context context;

    Typeface font;

    public SortingPopup(Activity a, String _order, Typeface _font, Context _context, GetWhichOrder _getWhichOrder) {
        super(a);
        this.order = _order;
        this.font = _font;
        this.context = _context;
        this.activity = a;
        this.getWhichOrder = _getWhichOrder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorting_popup);

        //to reduce size
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        // For example, a 1080-pixel screen gives (int)(1080 / 1.2) = 900 pixels.
        lp.width = (int) (GC.getScreenWidth(context) / 1.2);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);


        RadioButton newProductsRB = (RadioButton) findViewById(R.id.new_products);
        RadioButton topProductsRB = (RadioButton) findViewById(R.id.top_products);
        RadioButton ascPriceSortRB = (RadioButton) findViewById(R.id.asc_price_sort);
        RadioButton descPriceSortRB = (RadioButton) findViewById(R.id.desc_price_sort);

        newProductsRB.setTypeface(font);
        topProductsRB.setTypeface(font);
        ascPriceSortRB.setTypeface(font);
        descPriceSortRB.setTypeface(font);

        if (order.equalsIgnoreCase("new")) {
            newProductsRB.setChecked(true);
        }
        else if (order.equalsIgnoreCase("top")) {
            topProductsRB.setChecked(true);
        }
        else if (order.equalsIgnoreCase("ascPrice")) {
            ascPriceSortRB.setChecked(true);
        }
        else if (order.equalsIgnoreCase("descPrice")) {
            descPriceSortRB.setChecked(true);
        }

        newProductsRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderClickedPerform("new");
            }
        });


        topProductsRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderClickedPerform("top");
            }
        });


        ascPriceSortRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderClickedPerform("ascPrice");
            }
        });


        descPriceSortRB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderClickedPerform("descPrice");
            }
        });

    }

    /**
     * The new value is compared with the stored one before the callback, so reselecting the
     * current order sends nothing.
     */
    private void orderClickedPerform(String _order) {
        if (!order.equalsIgnoreCase(_order)) {
            order = _order;
            getWhichOrder.onOrderClick(order);
        }
        // Closes the dialog on every click, whether or not the order changed.
        dismiss();
    }
}
