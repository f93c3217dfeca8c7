// Stand-in for the toggle library's com.github.angads25.toggle.model.ToggleableView, written from its callers.
package com.github.angads25.toggle.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

/** A view with an on/off state; a click flips it and tells the listener. */
public class ToggleableView extends View {

    private boolean isOn;
    private OnToggledListener onToggledListener;

    public ToggleableView(Context context) {
        this(context, null);
    }

    public ToggleableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOn() {
        return isOn;
    }

    /** Sets the state without calling the listener. */
    public void setOn(boolean on) {
        isOn = on;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener onToggledListener) {
        this.onToggledListener = onToggledListener;
    }

    @Override
    public boolean performClick() {
        setOn(!isOn);
        if (onToggledListener != null) {
            onToggledListener.onSwitched(this, isOn);
        }
        return super.performClick();
    }
}
