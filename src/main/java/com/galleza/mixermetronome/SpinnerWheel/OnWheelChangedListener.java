/*
 * Receives the wheel and its old and new item indices on each change.
 */
package com.galleza.mixermetronome.SpinnerWheel;

/**
 * Told of every change of a wheel's current item, one step at a time.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
