/*
 * Shows a device event log in a RecyclerView, one row per JSON event. Each event's "p" array holds
 * the device id, comma-separated reasons, a Celsius temperature, a battery percentage and a
 * use-case reading, and "t" holds a timestamp in seconds. setItems replaces the list, dropping
 * events whose saved device is a dummy. onBindViewHolder formats the date, device and room,
 * battery, temperature in the user's unit, an icon chosen from the reasons and a use-case line.
 * Tapping a row asks the main activity to show that device's info.
 */
package com.weldalia.shellynb.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.shellynb.R;
import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventLogAdapter extends RecyclerView.Adapter<EventLogAdapter.EventLogItemsViewHolder> {

    /**
     * Filled and cleared only by setItems, so it holds just the events that passed its filter.
     */
    private final List<JSONObject> eventLogs;
    private Context mContext;

    public EventLogAdapter(Context context) {
        mContext = context;
        eventLogs = new ArrayList<>();
    }

    /**
     * Replaces rather than appends. Each non-null event must carry a "p" array whose first entry
     * names the saved device to look up; events whose lookup yields a dummy device are dropped.
     */
    public void setItems(JSONArray events) {
        eventLogs.clear();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null) {
                if (!Preferences.getSavedShellyDevice(mContext, event.optJSONArray("p").optString(0), "").isDummy())
                    eventLogs.add(event);
            }
        }
        this.notifyDataSetChanged();
    }

    @Override
    public EventLogItemsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EventLogItemsViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_event_log, parent, false));
    }

    @Override
    public void onBindViewHolder(EventLogItemsViewHolder holder, int position) {
        JSONObject eventLogElement = eventLogs.get(position);
        JSONArray params = eventLogElement.optJSONArray("p");
        if (params != null) {
            // "t" is in seconds and may be fractional, e.g. 1.5 becomes 1500 ms before formatting.
            long date = (long) (eventLogElement.optDouble("t") * 1000);
            holder.eventDate.setText(Utils.formatDate(date, "MMM dd, HH:mm"));

            // Looked up again on each bind; setItems used the same lookup to keep only non-dummy
            // devices.
            ShellyDevice device = Preferences.getSavedShellyDevice(mContext, params.optString(0), "");
            holder.eventDeviceName.setText(String.format(Locale.ENGLISH, "%s [%s]", device.getName(), device.getRoomName()));

            // Battery is read as an int, e.g. 87 becomes "87%", and a missing entry gives "0%".
            holder.eventBattery.setText(String.format(Locale.ENGLISH, "%s%%", params.optInt(3)));

            // The stored reading is in Celsius, and the preference picks "F" or "C" as the unit to
            // show.
            String tUnit = Preferences.getBoolean(mContext, "useFahrenheit", false) ? "F" : "C";
            // A missing temperature reads as NaN and hides both the icon and the text; a reading
            // shows them again on a recycled holder.
            if (!Float.isNaN((float) params.optDouble(2))) {
                float t = Utils.convertTemperature(
                        (float) params.optDouble(2), "C", tUnit);
                // %.01f keeps one decimal of the converted value.
                holder.eventTemperature.setText(String.format(Locale.ENGLISH, "%.01f°%s", t, tUnit));
                holder.eventTemperatureIcon.setVisibility(View.VISIBLE);
                holder.eventTemperature.setVisibility(View.VISIBLE);
            } else {
                holder.eventTemperatureIcon.setVisibility(View.GONE);
                holder.eventTemperature.setVisibility(View.GONE);
            }

            // Reasons are split on commas and matched as whole tokens, e.g. "poweron,button" gives
            // two entries.
            List<String> reason = Arrays.asList(params.optString(1).split(","));

            Utils.logData("eventReaons: " + params.optString(1));

            int eventType = R.drawable.icon_power_onoff;
            // Checks run in the order poweron, sensor, alarm, button, so the first one present
            // wins. For example "alarm,button" shows the alarm icon, and poweron with neither
            // button nor sensor keeps the power on/off icon.
            if (reason.contains("poweron")) {

                // With poweron, sensor is checked after button and overrides it, so
                // "poweron,button,sensor" shows the power-on-sensor icon.
                if (reason.contains("button"))
                    eventType = R.drawable.icon_power_button;

                if (reason.contains("sensor")) {
                    eventType = R.drawable.icon_poweron_sensor;
                }

            } else if (reason.contains("sensor")) {
                // logged by sensor
                eventType = R.drawable.icon_shelly_ht;
            } else if (reason.contains("alarm")) {
                // alarm
                eventType = R.drawable.icon_alarm_outline;
            } else if (reason.contains("button")) {
                // button press
                eventType = R.drawable.icon_power_button;
            } else {
                // Any other reason, including an empty string, falls back to the periodic icon.
                eventType = R.drawable.icon_periodic;
            }

            holder.eventType.setImageResource(eventType);

            // Use cases other than FLOOD and HTSENSOR show the device's icon and no additional
            // text, so nothing stays from the last bind of this holder.
            switch (device.getUseCase()) {
                case "FLOOD":
                    // Index 4 holds the flood or rain flag for FLOOD but a humidity number for
                    // HTSENSOR.
                    boolean flooded = params.optBoolean(4);
                    holder.eventIcon.setImageResource(R.drawable.icon_shelly_flood);
                    // Rain mode swaps the flood texts for rain texts and never uses the flood
                    // alarm colour.
                    if (!device.isInRainMode()) {
                        holder.eventAdditional.setText(flooded ? R.string.label_Flood_detected_ : R.string.label_No_flood);
                        holder.eventAdditional.setTextColor(mContext.getResources().getColor(flooded ? R.color.floodAlarmImageTint : R.color.primaryTextColour));
                    } else {
                        holder.eventAdditional.setText(params.optBoolean(4) ? R.string.label_Rain_detected : R.string.label_No_rain);
                        holder.eventAdditional.setTextColor(mContext.getResources().getColor(R.color.primaryTextColour));
                    }
                    break;
                case "HTSENSOR":
                    holder.eventIcon.setImageResource(R.drawable.icon_shelly_ht);
                    // %.00f rounds to a whole percent, e.g. 54.5 gives "55%".
                    holder.eventAdditional.setText(String.format(Locale.ENGLISH, "%.00f%%", params.optDouble(4)));
                    holder.eventAdditional.setTextColor(mContext.getResources().getColor(R.color.primaryTextColour));
                    break;
                default:
                    holder.eventIcon.setImageResource(device.getDeviceIcon());
                    holder.eventAdditional.setText("");
            }

            // The listener captures this bind's device, so a recycled holder gets a fresh listener
            // on every bind.
            holder.mView.setOnClickListener(
                    view -> Utils.tellMainActivityTo(mContext, "showDeviceInfo", device.getId(), "mNF"));

        }

    }

    @Override
    public int getItemCount() {
        return eventLogs.size();
    }

    /**
     * Looks up the row's child views once per inflated row so that binds skip the lookups.
     */
    public static class EventLogItemsViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView eventDate;
        public final TextView eventDeviceName;
        public final TextView eventBattery;
        public final TextView eventTemperature;
        public final TextView eventAdditional;

        public final ImageView eventIcon;
        public final ImageView eventType;
        public final ImageView eventTemperatureIcon;

        public EventLogItemsViewHolder(View view) {
            super(view);

            mView = view;
            eventIcon = view.findViewById(R.id.eventIcon);
            eventDate = view.findViewById(R.id.eventDate);
            eventDeviceName = view.findViewById(R.id.eventDeviceName);
            eventType = view.findViewById(R.id.eventType);
            eventBattery = view.findViewById(R.id.eventBattery);
            eventTemperature = view.findViewById(R.id.eventTemperature);
            eventTemperatureIcon = view.findViewById(R.id.iconTemperature);

            eventAdditional = view.findViewById(R.id.eventAdditional);
        }

    }
}
