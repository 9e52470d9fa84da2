/*
 * A Room row in the "label_log" table that records, for one timestamp, a set of label ids and
 * names each stored as a single string, exposed to readers through the LabelLog getters.
 */
package com.evrinix.android.evrinix2.db.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.evrinix.android.evrinix2.models.LabelLog;

@Entity(tableName = "label_log", indices = {@Index("timestamp")})
public class LabelLogEntity implements LabelLog {

    // The timestamp is both the primary key and the index, so two entries with the same timestamp
    // cannot both be stored as separate rows.
    @PrimaryKey
    private long timestamp;

    // @NonNull makes both columns NOT NULL. The setters accept null, which then fails when the row
    // is written.
    @NonNull
    private String ids;

    @NonNull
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
