/*
 * Holds one row of the free popup list: either a pair of images or a line of text, told apart by
 * the package-visible enabled flag that BeatPopupAdapter reads directly.
 */
package com.galleza.mixermetronome;

import android.graphics.drawable.Drawable;

public class FreeBeatItem {

    private Drawable firstImage;
    private Drawable secondImage;
    private String text;
    /**
     * Starts true, so an item is treated as an image row unless setEnabled(false) is called.
     */
    boolean enabled = true;

    public FreeBeatItem()
    {
    }

    public Drawable getFirstImage() {
        return firstImage;
    }

    public void setFirstImage(Drawable image)
    {
        this.firstImage = image;
    }

    public void setText( String text) {
        this.text = text;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Drawable getSecondImage() {
        return secondImage;
    }

    public void setSecondImage(Drawable image)
    {
        this.secondImage = image;
    }

    public String getText() {
        return text;
    }
}
