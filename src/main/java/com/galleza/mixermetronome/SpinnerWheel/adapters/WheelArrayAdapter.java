/*
 * Gives a wheel its item count and each item's text from a fixed array.
 */
package com.galleza.mixermetronome.SpinnerWheel.adapters;

/**
 * Wheel items taken from an array; each item shows as its toString().
 */
public class WheelArrayAdapter<T> {

    /**
     * The array passed in is kept, not copied, so later changes to it show on the wheel.
     */
    private final T[] items;

    public WheelArrayAdapter(T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public String getItemText(int index) {
        // A null element throws here.
        return items[index].toString();
    }
}
