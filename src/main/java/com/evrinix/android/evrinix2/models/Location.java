/*
 * A read-only view of a location: its id, its name and three feature flags.
 */
package com.evrinix.android.evrinix2.models;

public interface Location {
    public int getId();
    public String getName();
    public Boolean usesTags();
    public Boolean usesLabels();
    public Boolean usesVideo();
    public String toString();
}
