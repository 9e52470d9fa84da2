/*
 * A read-only view of a label log entry: its timestamp, ids and names.
 */
package com.evrinix.android.evrinix2.models;

public interface LabelLog {
    public long getTimestamp();
    public String getIds();
    public String getNames();
}
