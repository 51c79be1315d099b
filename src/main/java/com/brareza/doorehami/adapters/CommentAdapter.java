/*
 * Binds each CommentItem of a shared list into a comment_item row, taking author, date and message
 * straight from the item with no formatting of its own.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brareza.doorehami.R;
import com.brareza.doorehami.items.CommentItem;

import java.util.ArrayList;

/**
 * Comments with author, date and text. The list is kept by reference, since Comment keeps adding
 * pages to it.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
    private ArrayList<CommentItem> commentsList;

    public CommentAdapter(ArrayList<CommentItem> _commentsList, Context _context) {
        commentsList = _commentsList;
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated with the parent's context and not attached, because RecyclerView adds
        // them itself.
        return new CommentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        CommentItem comment = commentsList.get(position);
        holder.authorView.setText(comment.getAuthor());
        // The date is already formatted as a Persian Jalali date when the item is made.
        holder.dateView.setText(comment.getDate());
        holder.messageView.setText(comment.getMessage());
    }

    @Override
    public int getItemCount() {
        // The size is read from the shared list on every call, so rows added by its owner appear
        // once the adapter is told of the change.
        return commentsList.size();
    }

    /**
     * Looks up the three text views once per row, so binding only sets text.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {
        TextView authorView, dateView, messageView;

        CommentViewHolder(View itemView) {
            super(itemView);
            authorView = (TextView) itemView.findViewById(R.id.author);
            dateView = (TextView) itemView.findViewById(R.id.date);
            messageView = (TextView) itemView.findViewById(R.id.message);
        }
    }
}
