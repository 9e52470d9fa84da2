/*
 * A model of a camera with an id and a name, also shown through toString.
 */
package com.evrinix.android.evrinix2.models;

public interface Camera {
    public int getId();
    public String getName();
    public String toString();
}
