/*
 * Holds one row of the pro popup list, either a single image or a line of text, with the
 * package-visible enabled flag telling BeatPopupAdapter which.
 */
package com.galleza.mixermetronome;

import android.graphics.drawable.Drawable;

public class ProBeatItem {

    boolean enabled = true;
    private Drawable image;
    private String text;

    public ProBeatItem()
    {


    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image)
    {
        this.image = image;
    }

    public String getText() {
        return text;
    }

    public void setText( String text) {
        this.text = text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
