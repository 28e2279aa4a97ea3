/*
 * Holds one preset row's display values, filled by PresetAdapter.addItem and read by its getView;
 * addItem stores either the beat image or the beat text, never both.
 */
package com.galleza.mixermetronome;

import android.graphics.drawable.Drawable;

public class PresetItem {

    private String bpmText;
    private String meterText;
    private Drawable beatImage;
    private String beatText;
    private Drawable volMixImage;

    /**
     * Defaults to true, so an item built without setShowBeatImage is shown in image mode.
     */
    private boolean showBeatImage = true;

    public String getBpmText() {
        return bpmText;
    }

    public void setBeatImage(Drawable beatImage) {
        this.beatImage = beatImage;
    }

    public void setBpmText(String bpmText) {
        this.bpmText = bpmText;
    }

    public void setShowBeatImage(boolean showBeatImage) {
        this.showBeatImage = showBeatImage;
    }

    public String getMeterText() {
        return meterText;
    }

    public void setVolMixImage(Drawable volMixImage) {
        this.volMixImage = volMixImage;
    }

    public void setMeterText(String meterText) {
        this.meterText = meterText;
    }

    public Drawable getBeatImage() {
        return beatImage;
    }

    public void setBeatText(String beatText) {
        this.beatText = beatText;
    }

    public String getBeatText() {
        return beatText;
    }

    public Drawable getVolMixImage() {
        return volMixImage;
    }

    public boolean isShowBeatImage() {
        return showBeatImage;
    }
}
