package com.fenvetec.raiseaudiobookplayer.domain;

import java.util.ArrayList;

/**
 * Holds information below for overall music player.
 * band level range and center frequencies of the equalizer.
 * EQSet list.
 * userDefault EQSet.
 */
public class EQSetsHolder {
    private ArrayList<EQSet> eqSets;
    /**
     * center frequency of each band in milliHertz
     */
    private int[] centerFreqs;
    /**
     * band level range in milliBel
     */
    private short[] bandLevelRange;
    /**user default set.*/
    private EQSet userDefault;
    {
        // Empty arrays rather than null, so the getters are usable before device values are set.
        eqSets = new ArrayList<>();
        bandLevelRange = new short[0];
        centerFreqs = new int[0];
    }

    public short[] getBandLevelRange() {
        return bandLevelRange;
    }

    public void setBandLevelRange(short[] bandLevelRange) {
        this.bandLevelRange = bandLevelRange;
    }

    public int[] getCenterFreqs() {
        return centerFreqs;
    }

    public void setCenterFreqs(int[] centerFreqs) {
        this.centerFreqs = centerFreqs;
    }

    /**
     * Returns the highest band index, not the count: 5 frequencies give 4, and none gives -1.
     */
    public int getFreqsNum() {
        return centerFreqs.length - 1;
    }

    public ArrayList<EQSet> getEqSets() {
        return eqSets;
    }

    public void setEqSets(ArrayList<EQSet> eqSets) {
        this.eqSets = eqSets;
    }

    public EQSet getUserDefault() {
        return userDefault;
    }

    /**
     * Sets userDefault.
     */
    public void setGlobalSet(EQSet userDefault) {
        this.userDefault = userDefault;
    }

}
