/*
 * Shows a list of notification messages, each row with a title, body text and an optional image,
 * and reports taps through the onClickMessage callback. onBindViewHolder copies the item's URL,
 * title and id into the holder's fields and fills the views. The holder registers itself as the
 * click listener once, when it is created, and on a tap passes those stored values on. Images load
 * with Picasso, and the image view is shown only after a load succeeds. addItems appends more
 * messages and redraws the whole list.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brareza.doorehami.R;
import com.brareza.doorehami.customviews.TypefacedTextView;
import com.brareza.doorehami.items.MessageItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder>
{
    private List<MessageItem> dataList = new ArrayList<MessageItem>();
    /**
     * Callback that receives the notification URL, message id and title of the tapped row.
     */
    public onClickMessage onClickMessage;
    Context context;

    public MessageListAdapter(List<MessageItem> _dataList, Context _context, onClickMessage _onClickMessage)
    {
        dataList = _dataList;
        context = _context;
        onClickMessage = _onClickMessage;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messagelist_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, int position)
    {
        MessageItem messageListItem = dataList.get(position);
        // onClick later reports these stored values rather than the item itself, so they must be
        // refreshed on each bind of a recycled holder.
        holder.setNotificationUrl(messageListItem.getNotificationUrl());
        holder.setTitle(messageListItem.getTitle());
        holder.setMessageId(messageListItem.getMessageId());
        holder.titleView.setText(messageListItem.getTitle());
        holder.messageView.setText(messageListItem.getMessage());
        // Hidden on every bind so a recycled row shows no image until this message's own load
        // succeeds.
        holder.imageView.setVisibility(View.GONE);
        if(!messageListItem.getImage().isEmpty())
        {
            // The placeholder is drawn into the still-hidden view. onSuccess reveals the view once
            // the real image is in, and onError leaves it hidden.
            Picasso.with(context).load(messageListItem.getImage()).placeholder(R.drawable.placeholder_square)
                    .into(holder.imageView, new Callback()
                    {
                        @Override
                        public void onSuccess()
                        {
                            holder.imageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError()
                        {

                        }
                    });
        }
        else
        {
            // a load still running for the row's earlier message must not show it
            Picasso.with(context).cancelRequest(holder.imageView);
        }
    }

    @Override
    public int getItemCount()
    {
        return dataList.size();
    }

    /**
     * Appends to the same list object that was passed to the constructor, then rebinds all rows.
     */
    public void addItems(List<MessageItem> dataList)
    {
        this.dataList.addAll(dataList);
        notifyDataSetChanged();
    }

    public interface onClickMessage
    {
        void onClickMessage(String url, String id, String title);
    }

    class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private String notificationUrl, title, messageId;
        private TypefacedTextView titleView, messageView;
        private ImageView imageView;
        private LinearLayout messageThumb;

        MessageViewHolder(View itemView)
        {
            super(itemView);
            // Set once here. The click reads the holder's fields at tap time, so it follows
            // whichever message was bound last.
            itemView.setOnClickListener(this);
            titleView = itemView.findViewById(R.id.title);
            messageView = itemView.findViewById(R.id.message);
            imageView = itemView.findViewById(R.id.thumb_image);
            messageThumb = itemView.findViewById(R.id.message_thumb);
        }

        public void setNotificationUrl(String notificationUrl)
        {
            this.notificationUrl = notificationUrl;
        }


        public void setTitle(String title)
        {
            this.title = title;
        }

        public void setMessageId(String messageId)
        {
            this.messageId = messageId;
        }

        @Override
        public void onClick(View clickedView)
        {
            onClickMessage.onClickMessage(notificationUrl, messageId, title);
        }
    }
}
