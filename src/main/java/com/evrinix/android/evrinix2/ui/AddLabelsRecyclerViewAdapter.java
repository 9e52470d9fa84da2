/*
 * Binds label entities to checkbox rows and writes every change in checked state to the label DAO.
 * labels holds the current search result, and labelList maps each position to its checked state.
 * setLabels rebuilds both together, and syncCheckBox copies the entities' flags back into the map.
 * The bulk actions selectAll, toggleSelectCheckBox and clearAllLabels change the entities and the
 * database, then refresh the rows and counts. The count views and select-all box are looked up by
 * id in the host activity, while searchLabels is the one database read the activity runs on a
 * background executor.
 */
package com.evrinix.android.evrinix2.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evrinix.android.evrinix2.Evrinix2;
import com.evrinix.android.evrinix2.R;
import com.evrinix.android.evrinix2.db.entities.LabelEntity;
import com.evrinix.android.evrinix2.utils.LabelLogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AddLabelsRecyclerViewAdapter extends RecyclerView.Adapter<AddLabelsRecyclerViewAdapter.ViewHolder> {

    private static final String TAG = "AddLabelsRecyclerView";

    protected final Evrinix2 app;
    /**
     * Set only in onCreateViewHolder, so it is null until the first row is created; selectAll
     * catches the resulting NullPointerException.
     */
    private Context context;
    private List<LabelEntity> labels;
    /**
     * Position to checked state; after initialLabelList its keys are exactly 0 to labels.size() -
     * 1.
     */
    private HashMap<Integer, Boolean> labelList;
    /**
     * Host activity, used to find the select-all box and the two count text views.
     */
    private Activity inheritActivity;

    AddLabelsRecyclerViewAdapter(List<LabelEntity> labels, Evrinix2 app, Activity activity) {
        this.app = app;
        this.labels = labels;
        this.inheritActivity = activity;
        initialLabelList();
    }

    /**
     * A new map is built each time, so no keys are left over from a longer previous list.
     */
    public void initialLabelList() {
        // each position starts with its label's active state
        labelList = new HashMap<>();
        for (int i = 0; i < labels.size(); ++i) {
            labelList.put(i, labels.get(i).getActive());
        }
        notifyDataSetChanged();
    }

    public void setLabels(List<LabelEntity> labels) {
        this.labels = labels;
        initialLabelList();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_add_label, parent, false);
        context = parent.getContext();

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final CheckBox selectAll = inheritActivity.findViewById(R.id.select_all_label);
        final LabelEntity label = labels.get(position);
        // Captured so the click listener flips the same map entry and entity that were bound here.
        final int index = labels.indexOf(label);
        holder.setLabel(label);
        holder.txtLabelName.setText(label.getName());

        View.OnClickListener mListener =
                v -> {
                    // The map is flipped first and the rows redrawn. Then the entity's flag is
                    // flipped and saved with x_update, followed by a LabelLogUtils.log call.
                    labelList.put(index, !labelList.get(index));
                    notifyDataSetChanged();

                    if (null == label) {
                        return;
                    }

                    label.setActive(!label.getActive());

                    Log.d(TAG, "position: " + index + " label name: " + label.getName() + " active: " + label.getActive());

                    app.getDatabase().labelDao().x_update(label);

                    LabelLogUtils.log(app);

                    // update select all status
                    selectAll.setChecked(isAllSelected());

                    // update the selected label
                    updateSelectedLabelCount();
                };

        holder.btnSelectLabel.setOnClickListener(mListener);
        holder.itemView.setOnClickListener(mListener);

        // The checkbox shows the map's value rather than reading the entity directly.
        holder.btnSelectLabel.setChecked(labelList.get(index));
    }


    /**
     * Reads the entities' active flags, not labelList. An empty list gives false, and the first
     * inactive label ends the loop with false: flags true, false return false at the second label.
     */
    public boolean isAllSelected() {
        boolean isAllSelected = false;

        if (labels.size() == 0) return isAllSelected;

        Log.d(TAG, "filter labels size: " + labels.size());

        for (LabelEntity label : labels) {
            if (label.getActive() == true) {
                continue;
            } else {
                return isAllSelected;
            }
        }

        isAllSelected = true;
        return isAllSelected;
    }

    public void selectAll() {

        Log.d(TAG, "filter labels size: " + labels.size());

        for (LabelEntity label : labels) {
            int position = labels.indexOf(label);
            //- printing labels name
            boolean checkStatus = labelList.get(position);

            Log.d(TAG, "position: " + position + " label name: " + label.getName() + " checkstatus: " + checkStatus);
        }

        // select all if any label is unchecked, otherwise unselect all
        boolean allUnchecked = false;

        for (Map.Entry<Integer, Boolean> item : labelList.entrySet()) {
            if (!item.getValue()) { // if unchecked
                allUnchecked = true;
                break;
            }
        }

        toggleSelectCheckBox(allUnchecked);

        // update all checkbox
        try {
            // The adapter's context is the RecyclerView's context, cast here to an Activity to
            // find the box.
            CheckBox selectAll = ((Activity) context).findViewById(R.id.select_all_label);
            selectAll.setChecked(allUnchecked);
        } catch (NullPointerException e) {
            // context is unset until a view holder has been created
        }
    }

    /**
     * Sets every map entry and its entity to flag, collects their ids, and saves them all in one
     * x_setActive call. put on an existing key replaces the value without a structural change, so
     * the entry-set iterator stays valid. Keys index into labels, so the map and list must have
     * been rebuilt together.
     */
    public void toggleSelectCheckBox(Boolean flag) {

        Set<Map.Entry<Integer, Boolean>> select_all_entrySet = labelList.entrySet();
        Log.d(TAG, "select all size: " + String.valueOf(select_all_entrySet.size()));

        ArrayList<Integer> selectAllIds = new ArrayList<>();

        Iterator<Map.Entry<Integer, Boolean>> iter = select_all_entrySet.iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, Boolean> mapping = iter.next();
            LabelEntity label = labels.get(mapping.getKey());
            labelList.put(mapping.getKey(), flag);

            if (null != label) {
                label.setActive(flag);
                selectAllIds.add(label.getId());
            }
        }

        int active = 0;
        // The DAO takes the state as an int: 1 for true, 0 for false.
        if (flag == true) active = 1;

        app.getDatabase().labelDao().x_setActive(selectAllIds, active);
        LabelLogUtils.log(app);

        updateSelectedLabelCount();

        notifyDataSetChanged();
    }

    /**
     * Only the listed entities are unchecked in memory. The database call receives only the
     * location id, not the ids of the visible labels.
     */
    public void clearAllLabels() {

        Set<Map.Entry<Integer, Boolean>> select_all_entrySet = labelList.entrySet();

        Iterator<Map.Entry<Integer, Boolean>> iter = select_all_entrySet.iterator();

        while (iter.hasNext()) {
            Map.Entry<Integer, Boolean> mapping = iter.next();
            LabelEntity label = labels.get(mapping.getKey());
            labelList.put(mapping.getKey(), false);
            if (null != label) {
                label.setActive(false);
            }
        }

        app.getDatabase().labelDao().x_clearActiveByLocationId(app.getUserPreferences().getLocationId());
        LabelLogUtils.log(app);

        notifyDataSetChanged();
        updateSelectedLabelCount();
    }

    // sync checkbox with label
    public void syncCheckBox() {
        for (LabelEntity label : labels) {
            int position = labels.indexOf(label);
            boolean active = label.getActive();
            labelList.put(position, active);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }


    /**
     * Holds the bound label; onBindViewHolder itself uses the label captured in its click
     * listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private LabelEntity label;
        final TextView txtLabelName;
        final CheckBox btnSelectLabel;


        ViewHolder(View view) {
            super(view);
            txtLabelName = view.findViewById(R.id.label_name);
            btnSelectLabel = view.findViewById(R.id.select_label);
        }

        public LabelEntity getLabel() {
            return label;
        }

        public void setLabel(LabelEntity label) {
            this.label = label;
        }
    }

    public void clear() {
        final int size = labels.size();
        labels.clear();
        labelList.clear();
        // size is taken before clearing, since the removal notice needs the old count.
        notifyItemRangeRemoved(0, size);
    }

    /**
     * The count comes from a database query for the current location, run on the calling thread,
     * so it may include labels outside the current filter. A count of 1 gives "1 selected label",
     * and any other count gives "N selected labels".
     */
    public void updateSelectedLabelCount() {
        TextView selectedLabelsTextView = inheritActivity.findViewById(R.id.labels_selected_number);
        int selectedInDB = app.getDatabase().labelDao().x_getActiveByLocationIdCount(app.getUserPreferences().getLocationId());
        selectedLabelsTextView.setText(selectedInDB + (selectedInDB == 1 ? " selected label" : " selected labels"));
        Log.d(TAG, "selected in database: " + selectedInDB);
    }

    public void updateLabelCount() {
        TextView filteredLabelsTextView = inheritActivity.findViewById(R.id.filtered_labels_number);
        // Examples: 1 gives "1 label", 0 gives "0 labels", and 500 or more, such as 500, gives
        // "500+ labels".
        String labelText = labels.size() == 1 ? " label" : labels.size() > 499 ? "+ labels" : " labels";
        filteredLabelsTextView.setText(labels.size() + labelText);
        Log.d(TAG, "labels in database: " + String.valueOf(labels.size()));
    }

    /**
     * The trimmed filter is split on single spaces. A lone empty key happens only when the filter
     * is empty, so the first branch always searches for today's date in yyyy/MM/dd form with
     * x_findByLocationIdAndKeyAndNullExpiresAt. Otherwise the keys are joined with % and wrapped
     * in %: "ab cd" becomes "%ab%cd%", and "d ab" becomes "%d%ab%". A double space yields an empty
     * key and so "%%".
     */
    public List<LabelEntity> searchLabels(final String filter) {

        List<LabelEntity> searchedLabels = new ArrayList<LabelEntity>();

        int locationId = app.getUserPreferences().getLocationId();

        String cleanFilter = filter.trim();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String todayDate = sdf.format(new Date());

        final String[] keys = cleanFilter.split(" ");
        if (keys.length == 1 && keys[0].isEmpty()) keys[0] = todayDate;

        if (cleanFilter.isEmpty()) {
            String calFilter = "%" + keys[0] + "%";
            searchedLabels = app.getDatabase().labelDao()
                    .x_findByLocationIdAndKeyAndNullExpiresAt(locationId, calFilter);
        } else {
            String joinedFilter = "%" + TextUtils.join("%", keys) + "%";
            searchedLabels = app.getDatabase().labelDao()
                    .x_findByLocationIdAndQuery(locationId, joinedFilter);
        }

        Log.d(TAG, searchedLabels.size() + " labels matched");

        return searchedLabels;
    }
}
