/*
 * A mutable pair of pixel height and width.
 */
package com.evrinix.android.evrinix2.models;

public class Dimensions {
    public int height;
    public int width;
}
