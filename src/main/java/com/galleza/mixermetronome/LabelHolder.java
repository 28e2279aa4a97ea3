/*
 * Holds one mutable text string, null until setText is called.
 */
package com.galleza.mixermetronome;

public class LabelHolder {
    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

}
