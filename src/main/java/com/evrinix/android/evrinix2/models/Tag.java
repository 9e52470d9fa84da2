/*
 * Contract for a tag with an integer id, a name and display text.
 */
package com.evrinix.android.evrinix2.models;

public interface Tag {
    int getId();
    String getName();
    @Override
    String toString();
}
