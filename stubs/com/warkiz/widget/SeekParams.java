/*
 * Stand-in for the IndicatorSeekBar library's com.warkiz.widget.SeekParams.
 *
 * The library is not served by any package registry this build can reach. The stand-in
 * IndicatorSeekBar passes one of these to OnSeekChangeListener.onSeeking with the new value.
 */
package com.warkiz.widget;

public class SeekParams {

    /** The bar's value after the change, rounded to a whole number. */
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
