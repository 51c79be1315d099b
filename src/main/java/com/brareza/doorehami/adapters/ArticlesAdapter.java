/*
 * Renders a list of ArticleItems in one of three row layouts, chosen by adapterType and
 * widgetTheme. Each row shows a title, the date and, where the layout has them, a subtitle and a
 * hit count. The thumbnail loads through Picasso while a placeholder covers it. After layout, the
 * thumbnail height is scaled from its measured width by the factor in
 * AppStarter.thumbArticlesImage[2]. Tapping a row opens Article with the id and title stored on
 * the holder at bind time.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brareza.doorehami.AppStarter;
import com.brareza.doorehami.Article;
import com.brareza.doorehami.R;
import com.brareza.doorehami.customclasses.GC;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.ArticleItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ArticlesAdapter extends RecyclerView.Adapter<ArticlesAdapter.ArticlesViewHolder> {

    private List<ArticleItem> dataList = new ArrayList<>();
    /**
     * Shared by every row: holds the last computed thumbnail height and is 0 until some row is
     * measured with a positive width.
     */
    int articlesThumbImageHeight = 0;
    Context context;
    String adapterType;
    String widgetTheme;

    class ArticlesViewHolder extends RecyclerView.ViewHolder {
        private String id;
        private String titleText;
        private int position;
        private ImageView thumbImage;
        private TypefacedTextView title;
        private TypefacedTextView subtitle;
        private ImageView placeHolder;
        private TypefacedTextView date;
        private TypefacedTextView hit;

        ArticlesViewHolder(View itemView) {
            super(itemView);

            // The listener is attached once per holder but reads id and titleText when the tap
            // happens, so it follows whichever item was bound last.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Show Article Activity
                    GC.monitorLog("Articles Item Clicks: " + id);

                    Intent articleIntent = new Intent(context, Article.class);
                    articleIntent.putExtra("uniqueId", id);
                    articleIntent.putExtra("title", titleText);
                    context.startActivity(articleIntent);
                }
            });

            thumbImage = (ImageView) itemView.findViewById(R.id.thumb_image);
            title = (TypefacedTextView) itemView.findViewById(R.id.title);
            subtitle = (TypefacedTextView) itemView.findViewById(R.id.subtitle);
            placeHolder = (ImageView) itemView.findViewById(R.id.place_holder);
            date = (TypefacedTextView) itemView.findViewById(R.id.date);
            hit = (TypefacedTextView) itemView.findViewById(R.id.article_hit);
        }

        public void setId(String _id) {
            this.id = _id;
        }

        public void setTitleText(String _titleText) {
            this.titleText = _titleText;
        }

        public void setPosition(int _position) {
            this.position = _position;
        }

    }

    public ArticlesAdapter(List<ArticleItem> _dataList, Context _context, String _adapterType, String _widgetTheme) {
        this.dataList = _dataList;
        this.context = _context;
        this.adapterType = _adapterType;
        this.widgetTheme = _widgetTheme;
    }

    @Override
    public ArticlesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Check Widget Type
        ArticlesViewHolder viewHolder;

        // "vertical", matched ignoring case, uses articles_items. Otherwise the theme "thumb" uses
        // article_item2, and "wide" or any other theme uses article_item1.
        if (adapterType.equalsIgnoreCase("vertical")) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.articles_items, parent, false);

            viewHolder = new ArticlesViewHolder(v);
        } else {
            if (widgetTheme.equalsIgnoreCase("thumb")) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_item2, parent, false);

                viewHolder = new ArticlesViewHolder(v);
            } else if (widgetTheme.equalsIgnoreCase("wide")) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_item1, parent, false);

                viewHolder = new ArticlesViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.article_item1, parent, false);

                viewHolder = new ArticlesViewHolder(v);
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ArticlesViewHolder holder, int position) {

        // getSubTitle and getThumb must not return null, because isEmpty is called on both.
        final ArticleItem dataItem = dataList.get(position);

        holder.setId(dataItem.getId());
        holder.setTitleText(dataItem.getTitle());
        holder.setPosition(position);

        holder.title.setText(dataItem.getTitle());

        if (adapterType.equalsIgnoreCase("vertical")) {
            // An empty subtitle falls back to the article's page text with HTML removed.
            if (dataItem.getSubTitle().isEmpty()) {
                String cleanSubTitle = GC.removeHtml(dataItem.getPageText());
                holder.subtitle.setText(cleanSubTitle);
            } else {
                holder.subtitle.setText(dataItem.getSubTitle());
            }
        }

        holder.date.setText(GC.numberToDate(dataItem.getDate(), context, 1));

        // Clear ImageView for RecyclerView Loop
        holder.thumbImage.setImageBitmap(null);

        // Show PlaceHolder
        holder.placeHolder.setVisibility(View.VISIBLE);

        // Set Hit of Post
        if (holder.hit != null) {
            // findViewById returned null in the holder when the layout has no article_hit view, so
            // layouts without a hit counter skip this.
            holder.hit.setText(GC.toPersianNumber(dataItem.getHit()));
        }

        if (!dataItem.getThumb().isEmpty()) {

            // The placeholder is hidden only after a successful load; on error it stays visible.
            Picasso.with(context).load(dataItem.getThumb()).into(holder.thumbImage, new Callback() {
                @Override
                public void onSuccess() {
                    // Hide PlaceHolder
                    holder.placeHolder.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                }
            });
        } else {
            // a load still running for the row's earlier item must not fill it
            Picasso.with(context).cancelRequest(holder.thumbImage);
        }

        // Posting delays the measurement until after layout, when the thumbnail has a real width.
        // Example: a width of 300 with a factor of 0.5 gives Math.round(150.0) = 150.
        holder.itemView.post(new Runnable() {
            @Override
            public void run() {
                // Get Width Of Cell In Runtime
                int cellWidth = holder.thumbImage.getWidth();

                // Get Layout Parameters of Image
                RelativeLayout.LayoutParams imageViewParams = (RelativeLayout.LayoutParams) holder.thumbImage.getLayoutParams();

                // A width of 0 keeps the previous height, so the first rows can get height 0 until
                // one row has been measured.
                if (cellWidth > 0) {
                    articlesThumbImageHeight = Math.round(cellWidth * ((AppStarter) context.getApplicationContext()).thumbArticlesImage[2]);
                }

                // Apply Height Scaled From Cell Width
                imageViewParams.height = articlesThumbImageHeight;

                // Apply Parameters to Image
                holder.thumbImage.setLayoutParams(imageViewParams);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * The parameter shadows the field; the items are appended to the list given to the
     * constructor, and the whole list is redrawn.
     */
    public void addItems(List<ArticleItem> dataList) {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }
}
