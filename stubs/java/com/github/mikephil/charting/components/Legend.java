// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Legend, written from its callers.
package com.github.mikephil.charting.components;

public class Legend {

    /**
     * Only stored in this stub, since no legend is drawn, unlike MPAndroidChart.
     */
    private boolean enabled = true;
    private float xEntrySpace;
    private float yEntrySpace;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setXEntrySpace(float xEntrySpace) {
        this.xEntrySpace = xEntrySpace;
    }

    public void setYEntrySpace(float yEntrySpace) {
        this.yEntrySpace = yEntrySpace;
    }
}
