/*
 * Stand-in for the IndicatorSeekBar library's com.warkiz.widget.OnSeekChangeListener.
 *
 * The library is not served by any package registry this build can reach. This is the callback
 * that the stand-in IndicatorSeekBar reports a user's drag through: start of the touch, every
 * change of the value while dragging, and the end of the touch.
 */
package com.warkiz.widget;

public interface OnSeekChangeListener {

    /** The value changed while the user drags the thumb. */
    void onSeeking(SeekParams seekParams);

    /** A finger went down on the bar, before the value follows it. */
    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    /** The finger was lifted (or the touch was cancelled). */
    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
