package com.evrinix.android.evrinix2.db.entities;

import com.evrinix.android.evrinix2.models.LabelLog;

/**
 * A timestamped record of labels. Ids and names are each held as one string, stored as given and
 * not parsed here.
 */
public class LabelLogEntity implements LabelLog {

    private long timestamp;

    private String ids;

    private String names;

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getIds() {
        return this.ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    public String getNames() {
        return this.names;
    }

    public void setNames(String names) {
        this.names = names;
    }

}
