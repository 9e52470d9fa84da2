/*
 * Feeds a list of LabelEntity rows to a list view, showing each name in a standard multiple-choice
 * checked row. The adapter keeps its own list, filled by copying in setData, and reuses row views
 * through a ViewHolder stored in each view's tag.
 */
package com.evrinix.android.evrinix2.ui;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.evrinix.android.evrinix2.db.entities.LabelEntity;

import java.util.ArrayList;

public class LabelsAdapter extends BaseAdapter {

    public LabelsAdapter() { }

    public static class ViewHolder {
        public CheckedTextView textView;
    }

    private final ArrayList<LabelEntity> mData = new ArrayList<>();

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public LabelEntity getItem(int position) {
        return mData.get(position);
    }

    /**
     * Stable ids come from the label id, so each label in the list needs a distinct id.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Rows are inflated only when no recycled view is offered. The holder saves the text view
        // lookup, and the 48dp minimum height is set once per new row.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_multiple_choice, null, false);

            holder = new ViewHolder();
            holder.textView = convertView.findViewById(android.R.id.text1);
            holder.textView.setMinHeight(dpToPx(48));
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        LabelEntity label = getItem(position);

        holder.textView.setText(label.getName());

        return convertView;
    }

    /**
     * Returns the live internal list; changes made through it skip notifyDataSetChanged.
     */
    public ArrayList<LabelEntity> getData() {
        return mData;
    }

    public void setData(ArrayList<LabelEntity> mData) {
        // The argument is copied in after clearing, so passing the list from getData would leave
        // the adapter empty.
        this.mData.clear();
        this.mData.addAll(mData);
        notifyDataSetChanged();
    }

    private int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 48dp at density 2.625 gives
        // 126.5, which becomes 126px.
        return (int) (dp * density + 0.5f);
    }
}
