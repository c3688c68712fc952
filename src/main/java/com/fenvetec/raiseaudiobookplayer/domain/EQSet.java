/*
 * Holds one equalizer and playback preset: playback speed, boost factor, volume percentage,
 * left-right balance on a 0 to 100 scale centred at 50, and per-band levels in millibels. Fields
 * are public as well as exposed through plain getters and setters, with no range checks on any
 * value.
 */
package com.fenvetec.raiseaudiobookplayer.domain;

import java.util.ArrayList;

public class EQSet {
    String setName;
    /**
     * 再生時の拡声器のブースト（音量増幅）
     * 1.0 none.
     */
    public float boost;
    /**
     * speed of play
     * 1.0 normal
     */
    public float playSpeed;
    //percentage
    public int volume;
    //左右 0-100、50 をセンターとする。
    public int balance;
    /**
     * One level per equalizer band as boxed Short values; null until setBandLevels is called.
     */
    ArrayList<Short> bandLevels;//mB unit (i.e. 100 mB = 1 dB)

    {
        // Neutral defaults: normal speed, no boost, volume 80 percent and centred balance; setName
        // and bandLevels stay null.
        playSpeed = 1.0F;
        boost = 1.0F;
        volume = 80;
        balance = 50;
    }

    /**
     * speed of play
     * 1.0 normal
     */
    public float getPlaySpeed() {
        return playSpeed;
    }

    public void setPlaySpeed(float playSpeed) {
        this.playSpeed = playSpeed;
    }

    public float getBoost() {
        return boost;
    }

    public void setBoost(float boost) {
        this.boost = boost;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public String getSetName() {
        return setName;
    }

    public void setSetName(String setName) {
        this.setName = setName;
    }

    public ArrayList<Short> getBandLevels() {
        return bandLevels;
    }

    public void setBandLevels(ArrayList<Short> bandLevels) {
        this.bandLevels = bandLevels;
    }

    @Override
    public String toString() {
        return "EQSet{" +
                "setName='" + setName + '\'' +
                ", bandLevels=" + bandLevels +
                ", playSpeed=" + playSpeed +
                ", boost=" + boost +
                ", volume=" + volume +
                ", balance=" + balance +
                '}';
    }
}
