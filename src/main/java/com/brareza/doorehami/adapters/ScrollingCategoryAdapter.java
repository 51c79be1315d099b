/*
 * Supplies a RecyclerView with category page rows, either as a horizontal strip or as a vertical
 * list. The constructor fixes the row list: vertical mode puts a made-up "All Category" row with
 * page id "-1" in front of a copy of the caller's pages, and other modes use the caller's list
 * object itself. onCreateViewHolder chooses the row layout from the theme. onBindViewHolder sets
 * the row background, copies the item's fields into the holder and fills the icon, either from a
 * built-in drawable or through Picasso. In vertical mode the adapter and its holders share
 * lastSelected, which the first bind matching selectedPageId sets and each click then moves, so
 * that one row is drawn white.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.StickyPageItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ScrollingCategoryAdapter extends RecyclerView.Adapter<ScrollingCategoryAdapter.MyViewHolder>{
    private ArrayList<StickyPageItem> horizontalList;
    Context context;
    /**
     * scrollType and theme are compared case-insensitively and must not be null. Only "vertical"
     * and "horizontal" turn on their own behaviour, and any other scroll type gets neither.
     */
    String scrollType = null;
    String theme;
    private final OnItemClickListener listener;
    private int lastSelected=-1;//this is used in vertical list setting backgroundColor for clicked Item
    /**
     * Only read in vertical mode, and only until a row has been selected.
     */
    private String selectedPageId = null;

    private String[] pageColor = {
            "#6aa2ff",
            "#62c15d",
            "#ffa05b",
            "#ff423d",
            "#505fa8",
            "#6a6b72",
            "#58653a"
    };

    public ScrollingCategoryAdapter(Context _context , ArrayList<StickyPageItem> _horizontalList, String _scrollType, String _selectedPageId, String _theme,   OnItemClickListener _listener) {
        context = _context;
        scrollType = _scrollType;
        horizontalList = new ArrayList<>();
        listener = _listener;
        selectedPageId = _selectedPageId;
        theme = _theme;
        // Any scroll type other than vertical, in any letter case, takes the else branch and keeps
        // the caller's list.
        if(scrollType.equalsIgnoreCase("vertical")){
            //adding All Category as first of list
            // An empty source list gets no "All Category" row, so the adapter stays empty (count
            // 0) rather than showing that row alone.
            if(_horizontalList.size()>0) {
                StickyPageItem allCategoryItem = new StickyPageItem();
                allCategoryItem.setPageId("-1");
                allCategoryItem.setPageTitle(context.getResources().getString(R.string.all_category));
                allCategoryItem.setMenuTitle(context.getResources().getString(R.string.all_category));
                allCategoryItem.setPageImage("");
                allCategoryItem.setPageModule("2102");
                allCategoryItem.setPageOrder("-1");
                allCategoryItem.setPageParent("0");
                horizontalList.add(allCategoryItem);
                // Index 1 is just after the All Category row, so a caller list of five pages gives
                // six rows, and the caller's page i sits at row i + 1.
                horizontalList.addAll(1, _horizontalList);
            }
        }else{
            // The caller's list is kept by reference, so items it adds or removes later are seen
            // by getItemCount and binding here.
            horizontalList = _horizontalList;
        }
    }

    @Override
    public ScrollingCategoryAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;

        // Only the incredible theme inflates scrolling_category2; normal and every other theme
        // value share scrolling_category.
        if(theme.equalsIgnoreCase("normal")) {
            itemView =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.scrolling_category, parent, false);
        }else if(theme.equalsIgnoreCase("incredible")) {
            itemView =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.scrolling_category2, parent, false);
        }
        else{
            itemView =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.scrolling_category, parent, false);
        }

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        StickyPageItem currentItem;
        // Position indexes the list built in the constructor, so in vertical mode row 0 is the All
        // Category item.
        currentItem = horizontalList.get(position);

        if(theme.equalsIgnoreCase("incredible") && scrollType.equalsIgnoreCase("horizontal")) {
            // Backgrounds cycle through seven thumb drawables by one-based position: position 2
            // gives 3 and thumb3, and position 8 gives 9 % 7 = 2 and thumb2.
            int positionPlus = position + 1;
            int whichColor;

            if(positionPlus <= 7) {
                whichColor = positionPlus;
            }else{
                whichColor = positionPlus % 7;
            }
            switch (whichColor) {
                case 1:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb1);
                    break;
                case 2:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb2);
                    break;
                case 3:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb3);
                    break;
                case 4:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb4);
                    break;
                case 5:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb5);
                    break;
                case 6:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb6);
                    break;
                // Case 0 arises when the one-based position is a multiple of 7 above 7, such as
                // position 13 giving 14 % 7 = 0, so it shares thumb7 with position 6.
                case 0:
                case 7:
                    holder.thumbImageBox.setBackgroundResource(R.drawable.scrolling_category_thumb7);
                    break;
            }//end switch
        }else{
                // Resetting the drawable on every bind also clears the white highlight from a
                // recycled holder that showed the selected row before; the vertical check below
                // then paints only the current selection.
                holder.categoryThumb.setBackgroundResource(R.drawable.scrolling_category);
        }//end theme

        // In vertical mode the first bound row whose id matches selectedPageId becomes the
        // selection, and only while nothing is selected yet. After that, clicks move it. The
        // selected row is highlighted each time it is bound.
        // selectedPageId must not be null in vertical mode.
        if(lastSelected==-1 && scrollType.equalsIgnoreCase("vertical"))
            if(selectedPageId.equalsIgnoreCase(currentItem.getPageId())) {
                lastSelected = position;
            }
        if(lastSelected==position && scrollType.equalsIgnoreCase("vertical"))
            holder.categoryThumb.setBackgroundColor(Color.parseColor("#ffffff"));

        // Binding on every bind points the click handler at the item now in this holder, not at
        // the one it held when first created.
        holder.bind(horizontalList.get(position), listener);
        holder.setId(currentItem.getPageId());
        holder.setTitle(currentItem.getPageTitle());
        holder.setModule(currentItem.getPageModule());
        holder.setMenuTitle(currentItem.getMenuTitle());
        holder.setImageUrl(currentItem.getPageImage());
        holder.setOrder(currentItem.getPageOrder());
        holder.setParent(currentItem.getPageParent());
        holder.titleView.setText(currentItem.getMenuTitle());

        // The id "-1" marks the All Category row made in the constructor, so it takes a packaged
        // icon and starts no network load.
        if (currentItem.getPageId().equalsIgnoreCase("-1")) {
            holder.imageView.setImageResource(R.drawable.all_categories);//"all categories" item
        } else {
            if (!currentItem.getPageImage().isEmpty()) {
                // The flag is read from the application object at each bind. When set, the cached
                // copy is invalidated and the load skips Picasso's memory and network caches, so
                // the image is fetched again.
                boolean clearPicasso = ((AppStarter) context.getApplicationContext()).clearPicassoPageImages;
                if (clearPicasso) {
                    Picasso.with(context).invalidate(currentItem.getPageImage());
                    // With the global config flag on in horizontal mode, the load goes through a
                    // callback that replaces the image Picasso set with a new drawable over the
                    // same bitmap, so a colour filter can be put on it.
                    if (GC.getBoolConfig(context, "global_config", "change_scrolling_category_image_theme") && scrollType.equalsIgnoreCase("horizontal")) {
                        Picasso.with(context)
                                .load(currentItem.getPageImage())
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .into(holder.imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // The cast needs the drawable Picasso set on the view to
                                        // be a BitmapDrawable.
                                        Bitmap originalBitmap = ((BitmapDrawable) holder.imageView.getDrawable()).getBitmap();
                                        Drawable iconDrawable = new BitmapDrawable(context.getResources(), originalBitmap);
                                        // A LightingColorFilter that multiplies by 0xFF and adds
                                        // 0xFF turns every RGB channel to 255 and leaves alpha as
                                        // it was. For the incredible theme only, as on the
                                        // cached path, the icon becomes a white silhouette of its
                                        // shape.
                                        ColorFilter filter = new LightingColorFilter(
                                                0xFFFFFFFF,
                                                0xFFFFFFFF
                                        );
                                        // Other themes still get the rewrapped bitmap, unfiltered.
                                        if(theme.equalsIgnoreCase("incredible"))
                                            iconDrawable.setColorFilter(filter);
                                        holder.imageView.setImageDrawable(iconDrawable);
                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    }else {
                        Picasso.with(context)
                                .load(currentItem.getPageImage())
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                .into(holder.imageView);
                    }
                } else {
                    // Same choice as the branch above, but with Picasso's usual caching.
                    if (GC.getBoolConfig(context, "global_config", "change_scrolling_category_image_theme") && scrollType.equalsIgnoreCase("horizontal")) {
                        Picasso.with(context)
                                .load(currentItem.getPageImage())
                                .into(holder.imageView, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        Bitmap originalBitmap = ((BitmapDrawable) holder.imageView.getDrawable()).getBitmap();
                                        Drawable iconDrawable = new BitmapDrawable(context.getResources(), originalBitmap);
                                        if(theme.equalsIgnoreCase("incredible")) {
                                            ColorFilter filter = new LightingColorFilter(
                                                    0xFFFFFFFF,
                                                    0xFFFFFFFF
                                            );
                                            iconDrawable.setColorFilter(filter);
                                        }
                                        holder.imageView.setImageDrawable(iconDrawable);
                                    }

                                    @Override
                                    public void onError() {

                                    }
                                });
                    }else {
                        Picasso.with(context)
                                .load(currentItem.getPageImage())
                                .into(holder.imageView);
                    }
                }
            } else {
                // A page with an empty image address shows the placeholder drawable; the address
                // must not be null.
                holder.imageView.setImageResource(R.drawable.placeholder);
            }
        }
    }

    @Override
    public int getItemCount() {
        // In vertical mode this count includes the All Category row, unless the caller's list was
        // empty.
        return horizontalList.size();
    }


    /**
     * Inner, not static, so its click handler can read scrollType, update the adapter's
     * lastSelected and call notifyItemChanged. The view references are looked up once per inflated
     * row. Binding uses thumbImageBox only for the incredible horizontal case and categoryThumb
     * otherwise.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TypefacedTextView titleView;
        private ImageView imageView;
        private String id, title, module, menuTitle, imageUrl, order, parent;
        private LinearLayout thumbImageBox;
        private RelativeLayout categoryThumb;

        public MyViewHolder(View view) {
            super(view);
            titleView = (TypefacedTextView) view.findViewById(R.id.title);
            imageView = (ImageView) view.findViewById(R.id.thumb_image);
            thumbImageBox = (LinearLayout) view.findViewById(R.id.thumb_image_box);
            categoryThumb = (RelativeLayout) view.findViewById(R.id.category_thumb);

        }

        public void bind(final StickyPageItem item, final OnItemClickListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener hears of the click before the highlight moves, and it gets the
                    // item captured in bind.
                    listener.onItemClick(item);
                    if(scrollType.equalsIgnoreCase("vertical")){
                        //set single selected item background
                        v.setBackgroundColor(Color.parseColor("#ffffff"));
                        if(lastSelected!=-1)
                            if(lastSelected!=getAdapterPosition()) {
                                // Rebinding the old row lets onBindViewHolder reset its
                                // background. Example: with row 3 selected, a click on row 5 turns
                                // row 5 white, rebinds row 3 to its default and leaves
                                // lastSelected at 5; clicking row 5 again skips the rebind.
                                notifyItemChanged(lastSelected);
                            }
                        // getAdapterPosition gives the row's position at click time, which can
                        // differ from the position it was bound at.
                        lastSelected = getAdapterPosition();
                    }
                }
            });
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public void setMenuTitle(String menuTitle) {
            this.menuTitle = menuTitle;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setOrder(String order) {
            this.order = order;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }
    }

    /**
     * Called with the clicked row's item, which in vertical mode may be the All Category item with
     * page id "-1".
     */
    public interface OnItemClickListener {
        void onItemClick(StickyPageItem item);
    }

}
