/*
 * Lists tags by name and lets each row delete its tag. The adapter works on the list it is given,
 * not a copy, so clear and the row delete button also change the caller's list. Binding stores the
 * tag id on the holder; a tap on the clear button removes the row from the list and view at once
 * and deletes the matching database record on the disk executor.
 */
package com.evrinix.android.evrinix2.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.db.entities.TagEntity;

import java.util.List;

public class TagsRecyclerViewAdapter extends RecyclerView.Adapter<TagsRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = "ActiveTags";
    protected final Evrinix2 app;
    protected List<TagEntity> tags;

    TagsRecyclerViewAdapter(List<TagEntity> tags, Evrinix2 application) {
        this.app = application;

        this.tags = tags;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final TagEntity tag = tags.get(position);

        Log.d(TAG,"position: "+position+", tag name: "+tag.getName());
        // The id is kept so the clear button can delete by id without reading the list again.
        holder.setId(tag.getId());
        holder.txtTagName.setText(tag.getName());
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public void clear() {
        // The count is taken before clearing because the list is empty afterwards; an empty list
        // notifies a range of zero.
        int size = tags.size();
        tags.clear();
        notifyItemRangeRemoved(0, size);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        private int mId;
        final TextView txtTagName;
        final ImageButton btnClearTag;

        ViewHolder(View view) {
            super(view);
            txtTagName = view.findViewById(R.id.tag_name);
            btnClearTag = view.findViewById(R.id.clear_tag);

            btnClearTag.setOnClickListener(this);
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            this.mId = id;
        }

        @Override
        public void onClick(View v) {
            // A second tap while the row is being removed finds no position.
            int position = this.getAdapterPosition();
            if (v.equals(this.btnClearTag) && position != RecyclerView.NO_POSITION) {
                // The database delete runs off the main thread; the list update below does not
                // wait for it. The id is read now, before the holder can be bound to another tag.
                int id = this.mId;
                app.getAppExecutors().diskIO().execute(() -> {

                    // The entity is looked up again by id on the background thread and then passed
                    // to delete.
                    TagEntity tag = app.getDatabase().tagDao().x_findById(id);
                    app.getDatabase().tagDao().delete(tag);
                });
                tags.remove(position);
                notifyItemRemoved(position);
            }
        }
    }
}
