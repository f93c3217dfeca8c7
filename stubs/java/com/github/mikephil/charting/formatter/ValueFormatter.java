// Stand-in for MPAndroidChart's com.github.mikephil.charting.formatter.ValueFormatter, written from its callers.
package com.github.mikephil.charting.formatter;

public abstract class ValueFormatter {

    /**
     * Abstract here, so every subclass must override it; in the library it has a body returning
     * String.valueOf(value).
     */
    public abstract String getFormattedValue(float value);
}
