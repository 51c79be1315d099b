/*
 * Feeds a sticky-header list of order products: each row shows one product from listProducts, and
 * each header shows the basket that product belongs to, found in listBaskets by matching basket
 * ids. The list library groups consecutive rows that share a getHeaderId value under one header
 * and calls getHeaderView to draw it, so both header methods use the same id lookup. Rows and
 * headers reuse recycled views through holder objects stored as view tags, so every field is set
 * again on each bind. Products flagged as the last of their basket also show the basket total and
 * extra bottom padding.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.BasketOrderItem;
import com.brareza.doorehami.items.BasketOrderProduct;
import com.brareza.doorehami.tools.JalaliCalendar;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyOrders extends BaseAdapter implements StickyListHeadersAdapter {
    private LayoutInflater inflater;
    /**
     * Baskets are looked up by id, not by position, so this list's order does not have to match
     * the products.
     */
    ArrayList<BasketOrderItem> listBaskets;
    /**
     * Defines the rows: every position passed to the adapter methods indexes into this list.
     */
    ArrayList<BasketOrderProduct> listProducts;
    Context context;


    public StickyOrders(Context context , ArrayList<BasketOrderItem> listBaskets,ArrayList<BasketOrderProduct> listProducts) {
        inflater = LayoutInflater.from(context);
        this.listBaskets=listBaskets;
        this.listProducts=listProducts;
        this.context = context;
    }

    @Override
    public int getCount() {
        return listProducts.size();
    }

    @Override
    public Object getItem(int position) {
        BasketOrderProduct productItem = listProducts.get(position);

        return productItem;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not stay with a product if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        final BasketOrderProduct productItem= listProducts.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            if(productItem.getLastItem())
                convertView = inflater.inflate(R.layout.orders_sticky_lastitems, parent, false);
            else
                convertView = inflater.inflate(R.layout.orders_sticky_lastitems, parent, false);
            holder.fullPrice = (TypefacedTextView) convertView.findViewById(R.id.full_price);
            holder.thumbImage = (ImageView) convertView.findViewById(R.id.thumbImage);
            holder.title = (TypefacedTextView) convertView.findViewById(R.id.title);
            holder.variantTitle = (TypefacedTextView) convertView.findViewById(R.id.variant_title);
            holder.variant = (TypefacedTextView) convertView.findViewById(R.id.variant);
            holder.count = (TypefacedTextView) convertView.findViewById(R.id.count);
            holder.price = (TypefacedTextView) convertView.findViewById(R.id.price);
            holder.sumPrice = (TypefacedTextView) convertView.findViewById(R.id.sum_price);
            holder.fullPriceBox = (RelativeLayout) convertView.findViewById(R.id.full_price_box);

            // The holder is kept as the tag so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Set Information on Views
        if (!productItem.getThumb().isEmpty()) Picasso.with(context).load(productItem.getThumb()).into(holder.thumbImage);
        else {
            // A recycled row drops the image of the product it showed before.
            Picasso.with(context).cancelRequest(holder.thumbImage);
            holder.thumbImage.setImageDrawable(null);
        }
        holder.title.setText(productItem.getTitle());

        // Without a variant title both the label and the value are hidden; otherwise both are
        // shown again, since a recycled row may have hidden them.
        if(productItem.getVariantTitle().isEmpty()) {
            holder.variant.setVisibility(View.GONE);
            holder.variantTitle.setVisibility(View.GONE);
        } else {
            holder.variant.setVisibility(View.VISIBLE);
            holder.variantTitle.setVisibility(View.VISIBLE);
            holder.variant.setText(productItem.getVariantTitle());
        }

        // The count, unit price and line total are formatted by GC helpers, and both prices get
        // the toman string appended after a space.
        holder.count.setText(GC.toPersianNumber(productItem.getCount()));
        holder.price.setText(GC.toPersianMoney(productItem.getPrice()) + " " + context.getString(R.string.toman));
        holder.sumPrice.setText(GC.toPersianMoney(productItem.getSumPrice())+" "+context.getString(R.string.toman));
        // The total box is reset on every bind and shown only for a basket's last product, so a
        // recycled last-item row does not carry its total into another row; INVISIBLE still keeps
        // its space in the layout.
        holder.fullPriceBox.setVisibility(View.INVISIBLE);
        if(productItem.getLastItem()) {
            holder.fullPrice.setText(GC.toPersianMoney(productItem.getBasketPrice())+" "+context.getString(R.string.toman));
            holder.fullPriceBox.setVisibility(View.VISIBLE);
        }

        final RelativeLayout listItem = (RelativeLayout) convertView.findViewById(R.id.list_item);
        // Last items get 25 dp of bottom padding, converted to pixels by GC, to separate baskets;
        // other rows are reset to zero because the view may be recycled.
        if(productItem.getLastItem()) listItem.setPadding(0,0,0, GC.dpToPx(25));
        else  listItem.setPadding(0,0,0, 0);

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.orders_sticky_header, parent, false);
            holder.date = (TypefacedTextView) convertView.findViewById(R.id.date);
            holder.family = (TypefacedTextView) convertView.findViewById(R.id.family);
            holder.status = (TypefacedTextView) convertView.findViewById(R.id.status);
            holder.ordercode = (TypefacedTextView) convertView.findViewById(R.id.order_code);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        BasketOrderItem basketItem;
        // The header for a position is the basket of that position's product.
        BasketOrderProduct productItem = listProducts.get(position);

        // Ids are strings compared as ints, so the same number written differently, such as "07"
        // and "7", still matches.
        int basketId = Integer.parseInt(productItem.getBasketId());

        //Find the basket that the product belongs to
        int parentPlace=0;
        while(parentPlace<=listBaskets.size()) {
            basketItem = listBaskets.get(parentPlace);
            if(basketId==Integer.parseInt(basketItem.getBasketId())) break;

            parentPlace++;
        }

        basketItem = listBaskets.get(parentPlace);

        final LinearLayout headerLayout= (LinearLayout) convertView.findViewById(R.id.header_row);
        headerLayout.setPadding(0,0,0,GC.dpToPx(5));

        long dateLong=Long.parseLong(basketItem.getDate());
        Date orderDate;
        // The stored date is read as Unix seconds; the app's timeZone hours are turned into
        // seconds and subtracted before scaling to milliseconds, so a timeZone of 3.5 subtracts
        // (int)(3600.0 * 3.5) = 12600 seconds.
        orderDate=new Date((dateLong-(int)(3600.0*((AppStarter)context.getApplicationContext()).timeZone))*1000L);

        // Calendar fields are read in the device's default time zone; year, month field and day go
        // to the Jalali converter, and hour and minute are appended after a comma.
        Calendar cal = Calendar.getInstance();
        cal.setTime(orderDate);
        String orderDateText =(JalaliCalendar.gregorianToJalali(new JalaliCalendar.YearMonthDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)))).toString();
        orderDateText += ", " + cal.get(Calendar.HOUR_OF_DAY) + ":"+ cal.get(Calendar.MINUTE);



        // The whole date and time text passes through GC.toPersianNumber before display.
        holder.date.setText(GC.toPersianNumber(orderDateText));
        holder.family.setText(basketItem.getFamily());
        holder.status.setText(basketItem.getStatusTitle());
        holder.ordercode.setText(basketItem.getOrderCode());

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Returns the matching basket's id as a long, so all products of one basket share a header
        // id and are grouped under one header.
        BasketOrderProduct productItem = listProducts.get(position);

        int basketId = Integer.parseInt(productItem.getBasketId());
        long parentUniqueId=0;

        //Find the basket that the product belongs to
        int parentPlace=0;
        while(parentPlace<=listBaskets.size()) {
            BasketOrderItem basketItem = listBaskets.get(parentPlace);
            if(basketId==Integer.parseInt(basketItem.getBasketId())){
                parentUniqueId=Long.parseLong(basketItem.getBasketId());
                break;
            }
            parentPlace++;
        }

        return parentUniqueId;
    }

    /**
     * Caches the row's subviews; fullPrice and fullPriceBox are shown only for a basket's last
     * product.
     */
    class ViewHolder {
        ImageView thumbImage;
        TypefacedTextView title;
        TypefacedTextView variantTitle;
        TypefacedTextView variant;
        TypefacedTextView count;
        TypefacedTextView price;
        TypefacedTextView sumPrice;
        RelativeLayout fullPriceBox;
        TypefacedTextView fullPrice;
    }

    /**
     * Caches the header's subviews so recycled headers are rebound without lookups.
     */
    class HeaderViewHolder {
        TypefacedTextView date;
        TypefacedTextView family;
        TypefacedTextView status;
        TypefacedTextView ordercode;
    }
}
