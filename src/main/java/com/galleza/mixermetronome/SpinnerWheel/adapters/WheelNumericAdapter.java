/*
 * Builds an array of consecutive numbers and hands it to the array adapter, so item index i shows
 * minValue + i.
 */
package com.galleza.mixermetronome.SpinnerWheel.adapters;

/**
 * Wheel items for the whole numbers minValue..maxValue; item 0 is minValue.
 */
public class WheelNumericAdapter extends WheelArrayAdapter<Integer> {

    public WheelNumericAdapter(int minValue, int maxValue) {
        super(range(minValue, maxValue));
    }

    private static Integer[] range(int minValue, int maxValue) {
        // Inclusive at both ends: 1 to 300 gives 300 items, and maxValue one below minValue gives
        // none.
        Integer[] values = new Integer[maxValue - minValue + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = minValue + i;
        }
        return values;
    }
}
