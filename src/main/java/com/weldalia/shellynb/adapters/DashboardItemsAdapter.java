/*
 * Supplies one card view per ShellyDevice for the dashboard, inflating a layout chosen by device
 * type. Each card shows name and room, a low-battery badge and values for the device's use case
 * read from its sensor JSON. The list-taking constructor keeps the caller's list by reference, and
 * addItem, updateItem and removeItem edit that list and notify the widget. setContext must run
 * before any view is built, since getView uses mContext for inflation, strings and colours.
 */
package com.weldalia.shellynb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DashboardItemsAdapter extends BaseAdapter {
    /**
     * Null until setContext runs; neither constructor sets it.
     */
    private Context mContext;

    List<ShellyDevice> mDevices;


    public DashboardItemsAdapter() {
        super();
        mDevices = new ArrayList<>();
        init();
    }

    public DashboardItemsAdapter(List<ShellyDevice> devices) {
        super();
        mDevices = devices;
        init();
    }

    private void init() {
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public Object getItem(int i) {
        return mDevices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the device's decimal ID, so two devices with the same value share an id.
        return mDevices.get(i).getDecimalID();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the device's dashboard layout resource id as the view type, so devices with the
        // same layout share a type.
        return mDevices.get(position).getDashboardViewLayoutID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ShellyDevice device = mDevices.get(position);

        // A zero layout id gets an empty view, as a recycled view may be another device's card.
        if(device.getDashboardViewLayoutID() == 0) {
            return new View(mContext);
        }

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is looked up by device type through Utils, separately from
        // getDashboardViewLayoutID. It is inflated with no parent, so layout params on the XML
        // root are not applied.
        View view = inflater.inflate(Utils.getDeviceDashboardLayoutID(mContext, device.getType()), null);

        TextView itemName = view.findViewById(R.id.itemName);
        itemName.setText(device.getName());
        TextView itemDescription = view.findViewById(R.id.itemDescription);
        itemDescription.setText(device.getRoomName());

        // Without sensor values only name and room are filled; the battery badge and use-case
        // values are skipped.
        JSONObject sensorValues = device.getSensorValues();

        if (sensorValues != null) {

            JSONObject temperatureValues = sensorValues.optJSONObject("temperature");
            JSONObject humidityValues = sensorValues.optJSONObject("humidity");

            // Battery comes from the device status, not the sensor values. The badge appears only
            // at or below the warning level, showing for example a value of 12 as "12%".
            JSONObject batteryValues = device.getStatus().optJSONObject("bat");

            if (batteryValues != null && (batteryValues.optInt("value") <= Constants.BATTERY_WARNING_LOW_LEVEL)) {
                TextView tvBatteryPercentage = view.findViewById(R.id.tvBatteryPercentage);
                tvBatteryPercentage.setText(String.format(Locale.ENGLISH, "%d%%", batteryValues.optInt("value")));
                view.findViewById(R.id.lowBattery).setVisibility(View.VISIBLE);
            }

            // Use cases other than FLOOD, HTSENSOR and LEGACYSENSOR add nothing beyond name, room
            // and battery.
            switch (device.getUseCase()) {
                case "FLOOD":
                    boolean flood = sensorValues.optBoolean("flood");
                    boolean rainSensor = sensorValues.optBoolean("rain_sensor");

                    TextView tvFloodPresence = view.findViewById(R.id.tvFloodPresence);
                    // The inflated layout may lack this field; then the flood text is skipped.
                    if (tvFloodPresence == null)
                        break;

                    // A detected flood shows rain or flood text according to rain mode, and uses
                    // the alarm colour only outside rain mode. It is also uppercased and strobing;
                    // with no flood the text, caps and animation are cleared.
                    if (!rainSensor) {
                        tvFloodPresence.setText(flood ? mContext.getString(device.isInRainMode() ? R.string.label_Rain_n_detected_ : R.string.label_Flood_n_detected_) : "");
                        tvFloodPresence.setTextColor(mContext.getResources().getColor(flood && !device.isInRainMode() ? R.color.floodAlarmImageTint : R.color.primaryTextColour));
                        tvFloodPresence.setAllCaps(flood);
                        if (flood) {
                            tvFloodPresence.startAnimation(MainActivity.strobe);
                        } else {
                            tvFloodPresence.clearAnimation();
                        }
                    } else {
                        // A rain sensor shows only the rain text, with no colour, caps or
                        // animation change.
                        tvFloodPresence.setText(flood ? mContext.getString(R.string.label_Rain_detected) : "");
                    }

                    break;

                case "HTSENSOR":
                case "LEGACYSENSOR":
                    TextView itemValue1 = view.findViewById(R.id.itemValue1);
                    TextView itemValue2 = view.findViewById(R.id.itemValue2);

                    // The old text is read before it is overwritten so a changed reading can fade
                    // in. Since the view is inflated fresh in each call, this is the layout's
                    // initial text.
                    String itemValue1old = itemValue1.getText().toString();
                    String temp;
                    String temperatureUnits = device.getTemperatureUnitsFromSettings();
                    if (temperatureValues != null && temperatureValues.optBoolean("is_valid")) {
                        float tC = (float) temperatureValues.optDouble("value");
                        // Uses the key "t" plus the units setting (e.g. "tF" when units are "F")
                        // when present, else falls back to "value".
                        float t = (float) ((temperatureValues.has("t" + temperatureUnits)) ? temperatureValues.optDouble("t" + temperatureUnits) : tC);
                        // %.00f gives no decimals, e.g. 21.6 with units "C" becomes "22°C"; an
                        // invalid or missing reading shows "--".
                        temp = String.format(Locale.UK, "%.00f°%s", t, temperatureUnits);
                    } else {
                        temp = "--";
                    }
                    // Fades in only when a previous non-empty, non-placeholder value differs from
                    // the new one.
                    if (!itemValue1old.isEmpty() && !itemValue1old.equals(temp) && !itemValue1old.equals("--")) {
                        itemValue1.startAnimation(MainActivity.fadeIn);
                    }
                    itemValue1.setText(temp);

                    String itemValue2old = itemValue2.getText().toString();
                    String hum;
                    if (humidityValues != null && humidityValues.optBoolean("is_valid")) {
                        // Humidity is read as an int, so 54.7 is truncated to "54%".
                        hum = String.format(Locale.UK, "%d%%", humidityValues.optInt("value"));
                    } else {
                        hum = "--";
                    }
                    if (!itemValue2old.isEmpty() && !itemValue2old.equals(hum) && !itemValue2old.equals("--")) {
                        itemValue2.startAnimation(MainActivity.fadeIn);
                    }
                    itemValue2.setText(hum);
                    break;
            }

        }

        return view;
    }


    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Appends without looking for an existing id, so the same device can appear twice; updateItem
     * replaces instead.
     */
    public void addItem(ShellyDevice shellyDevice) {
        mDevices.add(shellyDevice);
        notifyDataSetChanged();
    }

    /**
     * Linear scan comparing string ids, returning the first match or -1 when absent.
     */
    private int getPositionForDeviceID(String deviceID) {
        int idx = 0;
        for (ShellyDevice shellyDevice : mDevices) {
            if (shellyDevice.getId().equals(deviceID)) {
                return idx;
            }
            idx++;
        }
        return -1;
    }

    public void updateItem(String deviceID, ShellyDevice shellyDevice) {
        // A known id is replaced in place so the card keeps its position; an unknown id is
        // appended, so this also works as an add.
        if (getPositionForDeviceID(deviceID) >= 0) {
            mDevices.set(getPositionForDeviceID(deviceID), shellyDevice);
        } else {
            mDevices.add(shellyDevice);
        }
        notifyDataSetChanged();
    }

    public void removeItem(String deviceID) {
        int position = getPositionForDeviceID(deviceID);
        // Unknown ids are ignored without notifying the widget.
        if (position >= 0) {
            mDevices.remove(position);
            notifyDataSetChanged();
        }
    }
}
