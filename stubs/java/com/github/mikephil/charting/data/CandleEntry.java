// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.CandleEntry, written from its callers.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {

    private final float high;

    /**
     * y is the high; the library uses (high + low) / 2.
     */
    public CandleEntry(float x, float high) {
        super(x, high, null);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}
