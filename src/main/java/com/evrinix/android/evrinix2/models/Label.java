/*
 * A read-only view of a label: its id, name and active flag.
 */
package com.evrinix.android.evrinix2.models;

public interface Label {
    public int getId();
    public String getName();
    public Boolean getActive();
    public String toString();
}
