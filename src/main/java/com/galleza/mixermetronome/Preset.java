/*
 * Holds one preset's tempo, meter, beat value, beat pattern and mix volumes; set clones both
 * arrays, so later changes to the caller's arrays don't reach the preset.
 */
package com.galleza.mixermetronome;

public class Preset {
    int bpm;
    int meter;
    int beatValue;
    int[] beatPattern;
    int[] mixVolumes;

    final int maxBeats = 16;

    public Preset() {
    }

    public void set(int bpm, int meter, int beatValue, int[] beatPattern, int[] mixVolumes) {
        this.bpm = bpm;
        this.meter = meter;
        this.beatValue = beatValue;
        this.beatPattern = beatPattern.clone();
        this.mixVolumes = mixVolumes.clone();
    }
}
