/*
 * Backs an ExpandableListView. Each group is a string from headers, and that group's rows are the
 * list stored in children under the same string. The list_group and list_item layouts must have
 * TextView roots, because the views are cast directly. setListViewHeight calls getGroupView and
 * getChildView with no convertView to measure every row off-screen, then overwrites the list's
 * layout height with the total. It therefore has to run again whenever the data or the expanded
 * state changes.
 */
package com.brareza.doorehami.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brareza.doorehami.R;

import java.util.HashMap;
import java.util.List;

/**
 * Two-level list of page titles: groups are the headers, children are looked up by the group's
 * title. setListViewHeight sizes the list to all its rows, since it sits inside a scrolling layout.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private LayoutInflater inflater;
    private List<String> headers;
    /**
     * Children are keyed by header text, so two groups with equal titles share one child list.
     */
    private HashMap<String, List<String>> children;

    public ExpandableListAdapter(Context context, List<String> headers, HashMap<String, List<String>> children) {
        inflater = LayoutInflater.from(context);
        this.headers = headers;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group with no entry in children counts as having zero rows rather than failing.
        List<String> list = children.get(headers.get(groupPosition));
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // There is no null check here. The list only asks for children below getChildrenCount,
        // which is 0 for a missing key.
        return children.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they are reported as unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_group, parent, false);
        }
        ((TextView) convertView).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, parent, false);
        }
        ((TextView) convertView).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Measures every group and every child that will be shown and sets the list's height to their
     * sum plus dividers. group is the group about to toggle (its expanded state is counted as
     * flipped), or -1 to fit the current state.
     */
    public void setListViewHeight(ExpandableListView listView, int group) {
        // Before the first layout getWidth is 0, so the screen width is used as an estimate.
        int width = listView.getWidth() > 0 ? listView.getWidth() : listView.getResources().getDisplayMetrics().widthPixels;
        // EXACTLY applies when the real width is known. AT_MOST applies when it is only the
        // screen-width estimate, which lets rows size themselves up to that limit.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, listView.getWidth() > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
        // An UNSPECIFIED height lets each row report its full natural height.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        int rows = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            View groupView = getGroupView(i, false, null, listView);
            groupView.measure(widthSpec, heightSpec);
            totalHeight += groupView.getMeasuredHeight();
            rows++;
            // This counts a group's children when it is expanded and not about to toggle, or
            // collapsed and about to toggle. For example, if group 2 is expanded and group == 2,
            // true != true is false, so its children are skipped because it is collapsing. With
            // group == -1 no index matches, so the current state is used as is.
            if (listView.isGroupExpanded(i) != (i == group)) {
                for (int j = 0; j < getChildrenCount(i); j++) {
                    View childView = getChildView(i, j, false, null, listView);
                    childView.measure(widthSpec, heightSpec);
                    totalHeight += childView.getMeasuredHeight();
                    rows++;
                }
            }
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers sit between rows only. For example, 4 rows with a 2 px divider add 3 × 2 = 6
        // px. max keeps an empty list from getting a negative divider total.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(rows - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
