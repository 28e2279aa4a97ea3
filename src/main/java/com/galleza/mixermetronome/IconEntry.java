/*
 * Holds a drawable icon and a text label; both start null and are set and read through plain
 * accessors that do no checks.
 */
package com.galleza.mixermetronome;

import android.graphics.drawable.Drawable;

public class IconEntry {
    private Drawable icon;
    private String label;

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public String getLabel() {
        return label;
    }
}
