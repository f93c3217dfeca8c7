/*
 * Chart marker that shows the highlighted entry's value with a caller-set suffix. When the entry
 * carries a "millis:kind" data string, a date and a label are put in front of the value. The value
 * suffix and date format are set by the caller, and getOffset places the popup centred above the
 * point.
 */
package com.weldalia.shellynb.helpers;

import android.content.Context;
import android.widget.TextView;

import com.weldalia.shellynb.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MPCustomMarkerView extends MarkerView {
	
	/**
	 * valueSuffix must be set before the marker is displayed, since a null suffix is concatenated
	 * as the text null.
	 */
	private String valueSuffix, dateFormat = "MMM dd";
	
	private final TextView tvContent;

	public MPCustomMarkerView (Context context, int layoutResource) {
		super(context, layoutResource);

		tvContent = findViewById(R.id.tvContent);
	}

	@Override
	public void refreshContent (Entry e, Highlight highlight) {
		String dateString = "";
		int requiredNumDecimals = 0; // 1 for temperatures, 0 for all the rest

		if(e.getData() != null) {
			// The data string needs at least two colon-separated parts: epoch milliseconds, then a
			// kind; kinds other than minT, maxT or hum leave the prefix empty.
			String[] nestedData = ((String)e.getData()).split(":");
			long millis = Long.parseLong(nestedData[0]);

			switch(nestedData[1]) {
				case "minT":
				case "maxT":
					requiredNumDecimals = 1;
					// For example, kind minT with a value of 21.456 and suffix "°C" gives "<date>,
					// Min T° 21.5°C", because one decimal is used.
					dateString = getDate(millis) + ", " + (nestedData[1].equals("minT") ? "Min" : "Max") + " T° ";
					break;

				case "hum":
					dateString = "Humidity, " + getDate(millis) + ": ";
					break;
			}
		}

		if(e instanceof CandleEntry)
		{
			CandleEntry ce = (CandleEntry) e;

			// Candle entries show their high value rather than the y value.
			tvContent.setText(dateString + String.format(Locale.ENGLISH, "%." + requiredNumDecimals + "f", ce.getHigh()) + valueSuffix);
		}
		else
		{
			tvContent.setText(dateString + String.format(Locale.ENGLISH, "%." + requiredNumDecimals + "f", e.getY()) + valueSuffix);
		}

		// Called after setting the text so the base class measures the marker with its new
		// content.
		super.refreshContent(e, highlight);
	}

	@Override
	public MPPointF getOffset () {
		// A 200×80 marker gets offset (-100, -80): it is centred horizontally with its bottom edge
		// at the point.
		return new MPPointF(-(getWidth() / 2f), -getHeight());
	}
	
	public String getValueSuffix() {
		return valueSuffix;
	}
	
	public void setValueSuffix(String valueSuffix) {
		this.valueSuffix = valueSuffix;
	}
	
	private String getDate(long milliSeconds) {
		// A new formatter is built on each call, with English month names and the default time
		// zone.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
		return formatter.format(new Date(milliSeconds));
	}
	
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}
