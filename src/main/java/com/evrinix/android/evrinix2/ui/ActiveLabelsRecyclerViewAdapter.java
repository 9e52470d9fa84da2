/*
 * Adapts a list of label entities to rows that show each label's name, and stores each label's id
 * on its view holder. The adapter keeps the very list it was given, so clear() empties the
 * caller's list as well and then tells the RecyclerView which rows went away.
 */
package com.evrinix.android.evrinix2.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.db.entities.LabelEntity;

import java.util.List;

public class ActiveLabelsRecyclerViewAdapter extends RecyclerView.Adapter<ActiveLabelsRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = "ActiveLabels";
    protected final Evrinix2 app;
    /**
     * This is the caller's list object, not a copy, so clear() changes it for the caller too.
     */
    protected List<LabelEntity> labels;

    ActiveLabelsRecyclerViewAdapter(List<LabelEntity> labels, Evrinix2 app) {
        this.app = app;
        this.labels = labels;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_active_label, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        LabelEntity label = labels.get(position);
        Log.d(TAG, "position: " + position + ", label name: " + label.getName());
        // Code that holds the view holder can read the bound label's id back through getId.
        viewHolder.setId(label.getId());
        viewHolder.txtLabelName.setText(label.getName());
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    public void clear() {
        // The size is read before clearing so the removal notice covers every old row. For
        // example, 5 labels give notifyItemRangeRemoved(0, 5).
        int length = labels.size();
        labels.clear();
        notifyItemRangeRemoved(0, length);
    }

    /**
     * The holder caches the name view that is looked up once in its constructor. It is an inner
     * class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private int id;
        final TextView txtLabelName;

        ViewHolder(View itemView) {
            super(itemView);
            txtLabelName = itemView.findViewById(R.id.label_name);
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
