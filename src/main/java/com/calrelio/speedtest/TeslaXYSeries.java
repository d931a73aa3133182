/*
 * Keeps a fixed-length history of integer speed samples for an androidplot XY chart. addSpeed
 * fills slots until HISTORY_SIZE samples are stored, then shifts every value one slot left so that
 * the newest is last. size reports the filled slots, and getX returns the sample index itself.
 */
package com.calrelio.speedtest;

import com.androidplot.xy.XYSeries;

public class TeslaXYSeries implements XYSeries  {

    private static final int HISTORY_SIZE = 31;            // number of samples kept in history

    private int [] vals = new int[HISTORY_SIZE];
    /**
     * Fixed upper bound of the y-axis reported by getMaxY; nothing in the class changes it.
     */
    private int maxY = 2560;
    private int index = 0;
    private String title = "";

    private boolean initVectorDone = false;


    public TeslaXYSeries (String title) {
        this.title = title;
        initVector();
    }


    private void initVector() {
        if (!initVectorDone) {
            for (int i = 0; i < vals.length; i++) {
                vals[i] = 0;
            }
            initVectorDone = true;
        }
    }

    @Override
    public Number getX(int index) {
        return index;
    }

    public Number getMinX() {
        return 0;
    }

    public Number getMaxX() {
        return HISTORY_SIZE;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public int size() {
        // index stops at HISTORY_SIZE, so the size is 0 at first and 31 once the history is full.
        return index<HISTORY_SIZE ? index : HISTORY_SIZE;
    }

    public void onReadBegin() {

    }

    public void onReadEnd() {

    }


    @Override
    public Number getY(int index) {


        // Rejects any index outside the 31-slot array before reading it.
        if (index < 0 || index >= HISTORY_SIZE || index >= vals.length) {
            throw new IllegalArgumentException("Only values between 0 and 9 are allowed.");
        }

        int y;

        if (initVectorDone) {
            y = vals[index];
        }
        else {
            initVector();
            y = vals[index];
        }

        return y;
    }

    public Number getMinY() {
        return 0;
    }

    public Number getMaxY() {
        return maxY;
    }

    /**
     * Example: once 31 samples are stored, adding another drops vals[0], moves the rest down and
     * writes the new value to vals[30], while index stays at 31.
     */
    public void addSpeed(int speed) {
        if (index < HISTORY_SIZE) {
            vals[index] = speed;
            index++;
        }
        else {
            for (int i = 0; i < vals.length-1; i++) {
                vals[i] = vals[i+1];
            }
            vals[vals.length - 1] = speed;
        }
    }


}
