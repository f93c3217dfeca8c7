// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.AxisBase, written from its callers.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class AxisBase {

    /**
     * These are only stored in this stub, unlike MPAndroidChart, where they change how axes are
     * drawn.
     */
    private boolean enabled = true;
    private boolean drawGridLines = true;
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }
}
