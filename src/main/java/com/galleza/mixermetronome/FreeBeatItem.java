package com.galleza.mixermetronome;

import android.graphics.drawable.Drawable;

/**
 * One popup row: two images when enabled, text otherwise.
 */
public class FreeBeatItem {

    private Drawable image1st;
    private Drawable image2st;
    private String text;
    /**
     * Read directly by BeatPopupAdapter, so set it before the row is drawn.
     */
    boolean enabled = true;

    public FreeBeatItem()
    {
    }

    public Drawable getFirstImage() {
        return image1st;
    }

    public void setFirstImage(Drawable image)
    {
        this.image1st = image;
    }

    public void setText( String text) {
        this.text = text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Drawable getSecondImage() {
        return image2st;
    }

    public void setSecondImage(Drawable image)
    {
        this.image2st = image;
    }

    public String getText() {
        return text;
    }
}
