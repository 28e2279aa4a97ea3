/*
 * Holds one update-history row, set by UpdateHistoryAdapter.addItem and read in its getView; each
 * field stays null until its setter is called.
 */
package com.galleza.mixermetronome;

import android.graphics.drawable.Drawable;

public class UpdateItem {

    private String title;
    private String date;
    private Drawable image;
    private String description;

    public String getTitle() {
        return title;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Drawable getImage() {
        return image;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

}
