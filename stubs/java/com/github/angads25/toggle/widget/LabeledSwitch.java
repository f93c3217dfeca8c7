// Stand-in for the toggle library's com.github.angads25.toggle.widget.LabeledSwitch, written from its callers.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.angads25.toggle.model.ToggleableView;

/** Draws a rounded track (one colour when on, another when off) with the knob on the on/off side. */
public class LabeledSwitch extends ToggleableView {

    /**
     * The colours are fixed here, unlike the library's LabeledSwitch, which lets the on and off
     * colours be set.
     */
    private static final int COLOR_ON = Color.rgb(0x2E, 0x7D, 0x32);
    private static final int COLOR_OFF = Color.rgb(0xBD, 0xBD, 0xBD);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private String labelOn = "ON";
    private String labelOff = "OFF";

    public LabeledSwitch(Context context) {
        this(context, null);
    }

    /**
     * attrs only reach View in this stub. The library's LabeledSwitch reads attributes such as on,
     * textOn and colorOn from XML.
     */
    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12f * getResources().getDisplayMetrics().density);
    }

    public void setLabelOn(String labelOn) {
        this.labelOn = labelOn;
        invalidate();
    }

    public void setLabelOff(String labelOff) {
        this.labelOff = labelOff;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int w = (int) (56 * density) + getPaddingLeft() + getPaddingRight();
        int h = (int) (28 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        track.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float radius = track.height() / 2f;
        paint.setColor(isOn() ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, radius, radius, paint);

        float knobX = isOn() ? track.right - radius : track.left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(knobX, track.centerY(), radius * 0.8f, paint);

        String label = isOn() ? labelOn : labelOff;
        if (label != null && !label.isEmpty()) {
            // The label sits in the half of the track the knob leaves free.
            float textX = isOn() ? (track.left + track.right - 2 * radius) / 2f
                    : (track.left + 2 * radius + track.right) / 2f;
            float textY = track.centerY() - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(label, textX, textY, paint);
        }
    }
}
