/*
 * Contract for a user with an id, a location id, a name and display text.
 */
package com.evrinix.android.evrinix2.models;

public interface User {
    int getId();
    int getLocationId();
    String getName();
    @Override
    String toString();
}
