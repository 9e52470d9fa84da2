package com.evrinix.android.evrinix2.utils;

/**
 * A screen that can redraw itself when the upload statistics or the network change.
 */
public interface UpdateUI {
    void updateUI();

    void updateUI(int i);
}
