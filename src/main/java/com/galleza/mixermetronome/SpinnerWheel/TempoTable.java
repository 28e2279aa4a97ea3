/*
 * Maps a tempo in beats per minute to its marking by finding the last lower bound not above it.
 */
package com.galleza.mixermetronome.SpinnerWheel;

/**
 * The Italian tempo marking of a tempo in beats per minute.
 */
public class TempoTable {

    /**
     * Each marking holds from its lower bound up to the next marking's bound.
     */
    private static final int[] LOWER_BOUNDS = {1, 25, 40, 60, 66, 76, 108, 120, 156, 176, 200};
    private static final String[] MARKINGS = {"Larghissimo", "Grave", "Largo", "Larghetto", "Adagio",
            "Andante", "Moderato", "Allegro", "Vivace", "Presto", "Prestissimo"};

    public static String getMarking(int bpm) {
        int index = 0;
        // Walks up while the next bound is still reached. For 62, the bounds 25, 40 and 60 are
        // passed and 66 is not, giving index 3, Larghetto. Anything under 25, zero or negative
        // included, stays at index 0, and 200 or more ends at the last marking.
        while (index + 1 < LOWER_BOUNDS.length && bpm >= LOWER_BOUNDS[index + 1]) {
            index++;
        }
        return MARKINGS[index];
    }
}
