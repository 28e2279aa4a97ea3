/*
 * Receives the start of a touch on the wheel and its lift or cancel.
 */
package com.galleza.mixermetronome.SpinnerWheel;

/**
 * Told when a drag of the wheel starts and when it finishes.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
