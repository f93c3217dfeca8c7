// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description, written from its callers.
package com.github.mikephil.charting.components;

public class Description {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
