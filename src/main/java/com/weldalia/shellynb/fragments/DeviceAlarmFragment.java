/*
 * Shows one sensor alarm for a saved device as a list of settings rows, lets the user edit it, and
 * saves or deletes it through the API. The host passes the alarm in with setAlarm. onCreateView
 * loads the device by the ID stored in the arguments and, if an alarm is already set,
 * setAlarmValues builds the rows. Each row's listener writes the picked value straight into the
 * shared alarm object and then calls checkSaveAlarm, which decides again whether Save is enabled
 * and refreshes the list. Saving fills a JSON template from assets, sends it, stores the returned
 * scene ID, then sends the enabled state before going back to the alarm list.
 */
package com.weldalia.shellynb.fragments;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.SettingsItemsAdapter;
import com.weldalia.shellynb.adapters.WeekDayAdapter;
import com.weldalia.shellynb.items.SettingsItem;
import com.weldalia.shellynb.items.ShellyAlarm;
import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The row listeners share mAlarm and saveAlarm. saveAlarm is assigned in setAlarmValues whenever
 * any sensor row exists, so it is set before any listener that reads it can run.
 */
public class DeviceAlarmFragment extends Fragment {

    /**
     * setAlarm stores a reference, so edits here change the caller's alarm object.
     */
    private ShellyAlarm mAlarm;
    private SettingsItem saveAlarm;

    /**
     * Key for the device ID inside the fragment arguments.
     */
    private static final String DEVICE_ID = "deviceID";
    private String mDeviceID;

    private RecyclerView mRecyclerView;
    private SettingsItemsAdapter mAdapter;
    private MainActivity mActivity;
    private ShellyDevice mDevice;

    /**
     * True from onCreateView until onDestroyView. It is public so other code can tell whether the
     * view is alive.
     */
    public boolean isRunning = false;

    /**
     * The ID goes into the arguments rather than a field, so the framework restores it when it
     * recreates the fragment.
     */
    public static DeviceAlarmFragment createInstance(String deviceID) {
        DeviceAlarmFragment fragment = new DeviceAlarmFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID, deviceID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mDeviceID stays null, and the device lookup in onCreateView gets null
        // as its ID.
        if (getArguments() != null) {
            mDeviceID = getArguments().getString(DEVICE_ID);
        }
    }

    @Override
    public void onDestroyView() {
        isRunning = false;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity; any other host throws ClassCastException here.
        mActivity = (MainActivity) getActivity();
        // The device is read from saved preferences each time the view is created, so sensor flags
        // and units reflect what is saved at that moment.
        mDevice = Preferences.getSavedShellyDevice(mActivity, mDeviceID, "");

        View view = inflater.inflate(R.layout.fragment_alarms, container, false);
        mRecyclerView = view.findViewById(R.id.rvAlarms);

        isRunning = true;

        // If setAlarm has not been called yet, no rows are built and no adapter is attached; the
        // host can call setAlarmValues later, once this view exists.
        if(null != mAlarm) {
            setAlarmValues();
        }

        return view;
    }

    public void setAlarm(ShellyAlarm alarm) {
        mAlarm = alarm;
    }

    /**
     * Needs mAlarm, mDevice and mRecyclerView set, so it must run after onCreateView. Each call
     * builds a new adapter and replaces the old list completely.
     */
    public void setAlarmValues() {

        mAdapter = new SettingsItemsAdapter();

        // Read once here to seed the enable toggle that is inserted further down.
        boolean isEnabled = mAlarm.isEnabled();

        // The title header is always item 0; the enable toggle is later inserted at index 1,
        // directly under it.
        mAdapter.addItem(new SettingsItem()
                .setItemType(SettingsItemsAdapter.ProfileItemViewType.HEADER)
                .setItemTitle(getString(R.string.title_Alarm_settings_id, mAlarm.getAlarmName())));

        if(mDevice.hasTemperatureSensor()) {//Temperature item only for devices with temperature sensors

            mAdapter.addItem(new SettingsItem()
                    .setItemType(SettingsItemsAdapter.ProfileItemViewType.HEADER)
                    .setItemTitle(getString(R.string.title_Temperature)));

            final SettingsItem hiTemperature = new SettingsItem().
                    setItemType(SettingsItemsAdapter.ProfileItemViewType.DROPDOWN);
            // The alarm keeps temperatures in Celsius. The row shows them converted to the
            // device's unit and rounded, so a converted 69.8 shows as 70. A value not above
            // Constants.ABSOLUTE_ZERO means no threshold, and the row shows that constant
            // unchanged.
            mAdapter.addItem(hiTemperature.setItemTitle(getString(R.string.label_Alert_high_temperature_value))
                    .setValue(mAlarm.getMaxTemperature() > Constants.ABSOLUTE_ZERO ?
                            Math.round(Utils.convertTemperature(mAlarm.getMaxTemperature(), "C", mDevice.getTemperatureUnitsFromSettings())) : Constants.ABSOLUTE_ZERO)
                    .setValueLabelFormat("%.00f°")
                    .setResettable(true)
                    .setOnResetClickListener(view -> {
                        mAlarm.setMaxTemperature(hiTemperature.getValue());
                        checkSaveAlarm();
                    })
                    .setLastItem(true)
                    .setOnClickListener((v -> {

                        // The picker range is -50 to 50 Celsius, expressed in display units, with
                        // a step of 1. It opens at the row's value, or at 0 when no threshold is
                        // set.
                        mActivity.showStringValuesSelector(
                                -Utils.convertTemperature(50, "C", mDevice.getTemperatureUnitsFromSettings()),
                                Utils.convertTemperature(50, "C", mDevice.getTemperatureUnitsFromSettings()),
                                1,
                                hiTemperature.getValue() > Constants.ABSOLUTE_ZERO ? hiTemperature.getValue() : 0f,
                                getString(R.string.label_Alert_high_temperature_value),
                                value -> {
                                    hiTemperature.setValue(value);
                                    // The picked display value is converted back to Celsius and
                                    // rounded, so the alarm only ever receives whole Celsius
                                    // degrees from this picker.
                                    mAlarm.setMaxTemperature(Math.round(Utils.convertTemperature(value, mDevice.getTemperatureUnitsFromSettings(), "C")));
                                    checkSaveAlarm();
                                    Utils.logData("Hi temp selected: " + value);
                                });
                    })));

            final SettingsItem lowTemperature = new SettingsItem().
                    setItemType(SettingsItemsAdapter.ProfileItemViewType.DROPDOWN);
            // Same scheme as the high temperature row: stored in Celsius, shown in the device's
            // unit, unset values shown as Constants.ABSOLUTE_ZERO.
            mAdapter.addItem(lowTemperature.setItemTitle(getString(R.string.label_Alert_low_temperature_value))
                    .setValue(mAlarm.getMinTemperature() > Constants.ABSOLUTE_ZERO ?
                            Math.round(Utils.convertTemperature(mAlarm.getMinTemperature(), "C", mDevice.getTemperatureUnitsFromSettings())) : Constants.ABSOLUTE_ZERO)
                    .setValueLabelFormat("%.00f°")
                    .setResettable(true)
                    .setOnResetClickListener(view -> {
                        mAlarm.setMinTemperature(lowTemperature.getValue());
                        checkSaveAlarm();
                    })
                    .setLastItem(true)
                    .setOnClickListener((v -> {

                        mActivity.showStringValuesSelector(
                                -Utils.convertTemperature(50, "C", mDevice.getTemperatureUnitsFromSettings()),
                                Utils.convertTemperature(50, "C", mDevice.getTemperatureUnitsFromSettings()),
                                1,
                                lowTemperature.getValue() > Constants.ABSOLUTE_ZERO ? lowTemperature.getValue() : 0f,
                                getString(R.string.label_Alert_low_temperature_value),
                                value -> {
                                    lowTemperature.setValue(value);
                                    mAlarm.setMinTemperature(Math.round(Utils.convertTemperature(value, mDevice.getTemperatureUnitsFromSettings(), "C")));
                                    checkSaveAlarm();
                                    Utils.logData("Lo temp selected: " + value);
                                });
                    })));
        }

        if(mDevice.hasHumiditySensor()) {//Humidity item only for devices with humidity sensors

            mAdapter.addItem(new SettingsItem()
                    .setItemType(SettingsItemsAdapter.ProfileItemViewType.HEADER)
                    .setItemTitle(getString(R.string.title_Humidity)));

            //Various humidity settings
            final SettingsItem hiHumidity = new SettingsItem().
                    setItemType(SettingsItemsAdapter.ProfileItemViewType.DROPDOWN);
            // Humidity is shown and stored without conversion, as a percentage picked from 0 to
            // 100.
            mAdapter.addItem(hiHumidity.setItemTitle(getString(R.string.label_Alert_high_humidity_value))
                    .setValue(mAlarm.getMaxHumidity())
                    .setResettable(true)
                    .setOnResetClickListener(view -> {
                        mAlarm.setMaxHumidity(hiHumidity.getValue());
                        checkSaveAlarm();
                    })
                    .setValueLabelFormat("%.00f%%")
                    .setLastItem(true)
                    .setOnClickListener((v -> {

                        mActivity.showStringValuesSelector(
                                0,
                                100,
                                1,
                                hiHumidity.getValue() > Constants.ABSOLUTE_ZERO ? hiHumidity.getValue() : 0f,
                                getString(R.string.label_Alert_high_humidity_value),
                                value -> {
                                    hiHumidity.setValue(value);
                                    // Stored exactly as picked, unlike temperature, which is
                                    // converted and rounded first.
                                    mAlarm.setMaxHumidity(value);
                                    checkSaveAlarm();
                                    Utils.logData("Hi temp selected: " + value);
                                });
                    })));

            final SettingsItem lowHumidity = new SettingsItem().
                    setItemType(SettingsItemsAdapter.ProfileItemViewType.DROPDOWN);
            mAdapter.addItem(lowHumidity.setItemTitle(getString(R.string.label_Alert_low_humidity_value))
                    .setValue(mAlarm.getMinHumidity())
                    .setResettable(true)
                    .setOnResetClickListener(view -> {
                        mAlarm.setMinHumidity(lowHumidity.getValue());
                        checkSaveAlarm();
                    })
                    .setValueLabelFormat("%.00f%%")
                    .setLastItem(true)
                    .setOnClickListener((v -> {

                        mActivity.showStringValuesSelector(
                                0,
                                100,
                                1,
                                lowHumidity.getValue() > Constants.ABSOLUTE_ZERO ? lowHumidity.getValue() : 0f,
                                getString(R.string.label_Alert_low_humidity_value),
                                value -> {
                                    lowHumidity.setValue(value);
                                    mAlarm.setMinHumidity(value);
                                    checkSaveAlarm();
                                    Utils.logData("Lo temp selected: " + value);
                                });
                    })));
        }

        // The title header is one item and each sensor section adds three, so the count is 1 with
        // no sensors and at least 4 with one. Without a sensor, only the title is shown: no
        // message, days, time or Save rows.
        if(mAdapter.getItemCount() > 2) {//At least one sensor section was added

            mAdapter.addItem(new SettingsItem()
                    .setItemType(SettingsItemsAdapter.ProfileItemViewType.HEADER)
                    .setItemTitle(getString(R.string.label_Alarm_message))
                    .setLastItem(true));

            // The title turns the floodAlarmImageTint colour while the message is empty, which
            // marks one of the things Save needs.
            final SettingsItem modifyMessage = new SettingsItem()
                    .setItemType(SettingsItemsAdapter.ProfileItemViewType.TEXT_RIGHT)
                    .setItemTitle(getString(R.string.label_Set_message))
                    .setItemDescription(mAlarm.getMessageText())
                    .setTitleTextColour(mAlarm.getMessageText().length() > 0 ? R.color.primaryTextColour : R.color.floodAlarmImageTint)
                    .setDescriptionTextColour(R.color.colorPrimary)
                    .setLastItem(true);
            // On confirm, the text updates the alarm, the row's description and its title colour,
            // then Save is checked again. Cancel changes nothing.
            modifyMessage.setOnClickListener(view -> mActivity.showTextInput(getString(R.string.label_Alarm_message),
                                mAlarm.getMessageText(),
                                false,
                                text -> {
                                    mAlarm.setMessageText(text);
                                    modifyMessage.setItemDescription(text)
                                                    .setTitleTextColour(mAlarm.getMessageText().length() > 0 ? R.color.primaryTextColour : R.color.floodAlarmImageTint);
                                    checkSaveAlarm();
                                },
                                () -> {
                                }));
            mAdapter.addItem(modifyMessage);

            //~Various alarm settings

            final SettingsItem enableAlarm = new SettingsItem().
                    setItemType(SettingsItemsAdapter.ProfileItemViewType.TOGGLE);
            // Created after the sensor rows but inserted at index 1, so it appears above them. It
            // only flips the alarm's enabled flag; that flag reaches the server through
            // enableAlarmScene after a save.
            mAdapter.addItem(1, enableAlarm
                    .setChecked(isEnabled)
                    .setLastItem(true)
                    .setItemTitle(getString(R.string.label_Enable_alarm))
                    .setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mAlarm.setEnabled(isChecked);
                    }));

            mAdapter.addItem(new SettingsItem()
                    .setItemType(SettingsItemsAdapter.ProfileItemViewType.HEADER)
                    .setItemTitle(getString(R.string.label_Validity)));

            // Weekday labels come from one comma-separated string resource, split into one label
            // per day.
            final SettingsItem weekdaysEnabled = new SettingsItem().
                    setItemType(SettingsItemsAdapter.ProfileItemViewType.WEEK_DAYS)
                    .setWeekDayAdapter(new WeekDayAdapter(mActivity, mAlarm.getDaysEnabled(), getString(R.string.label_Weekdays_3).split(",")))
                    .setLastItem(true);
            // Each change to the selected days replaces the alarm's day set and checks Save again,
            // so clearing every day disables Save.
            weekdaysEnabled.getWeekDayAdapter().setOnDaysChangeListener((selected -> {
                mAlarm.setDaysEnabled(selected);
                checkSaveAlarm();
            }));
            mAdapter.addItem(weekdaysEnabled);

            // The description shows the window as "start - end" from the alarm's current values.
            final SettingsItem timeInterval = new SettingsItem()
                    .setItemType(SettingsItemsAdapter.ProfileItemViewType.TEXT_RIGHT)
                    .setItemTitle(getString(R.string.label_Alarm_time_interval))
                    .setItemDescription(String.format(Locale.ENGLISH, "%s - %s", mAlarm.getValidityStart(), mAlarm.getValidityEnd()))
                    .setDescriptionTextColour(R.color.colorPrimary)
                    .setLastItem(true);
            timeInterval.setOnClickListener((view -> {

                // Two pickers run in a chain. The end picker opens inside the start picker's
                // callback, so the start hour and minutes are still in scope when the span is
                // worked out.
                askForTime(mAlarm.getValidityStart(), getString(R.string.label_Alarm_active_from), (timePicker, hour, minutes) -> {

                    // A Calendar for now with the picked hour and minute is only used for
                    // formatting; 7 and 5 give "07:05".
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, hour);
                    cal.set(Calendar.MINUTE, minutes);
                    cal.set(Calendar.SECOND, 0);

                    mAlarm.setValidityStart(Utils.formatDate(cal.getTimeInMillis(), "HH:mm"));

                    // Only a duration is stored from the end picker; the row then reads the end
                    // time back through getValidityEnd.
                    askForTime(mAlarm.getValidityEnd(), getString(R.string.label_Alarm_active_to), (endTimePicker, endHour, endMinutes) -> {

                        // The span is measured in minutes from midnight; 08:30 to 17:15 gives 1035
                        // - 510 = 525.
                        mAlarm.setValidityDuration((endHour * 60 + endMinutes) - (hour * 60 + minutes));

                        // Only start and end clock times are picked, so a negative span (end
                        // before start) crosses midnight and gets a full day added. A span of
                        // zero or a full day and over is clamped to 1439 minutes, just under 24
                        // hours. Example: 22:00 to 06:00 gives 360 - 1320 + 1440 = 480.
                        if (mAlarm.getValidityDuration() < 0) {
                            mAlarm.setValidityDuration(mAlarm.getValidityDuration() + 24 * 60);
                        }
                        if(mAlarm.getValidityDuration() >= 24 * 60 || mAlarm.getValidityDuration() == 0) {
                            mAlarm.setValidityDuration(24 * 60 - 1);
                        }

                        Utils.logData("New duration: " + mAlarm.getValidityDuration());

                        checkSaveAlarm();

                        timeInterval.setItemDescription(String.format(Locale.ENGLISH, "%s - %s", mAlarm.getValidityStart(), mAlarm.getValidityEnd()));

                        // The refresh is posted so notifyDataSetChanged runs on the view's message
                        // queue after the dialog callback has returned.
                        mRecyclerView.post(() -> mAdapter.notifyDataSetChanged());
                    });
                });
            }));
            mAdapter.addItem(timeInterval);

            //~Save alarm, Delete alarm buttons

            saveAlarm = new SettingsItem().
                    setItemType(SettingsItemsAdapter.ProfileItemViewType.BUTTON)
                    .setItemTitle(getString(R.string.button_Save))
                    .setLastItem(mAlarm.getAlarmID().length() > 0)
                    .setEnabled(mAlarm.getAlarmID().length() > 0)
                    .setOnClickListener(v -> {
                        // The button row can still be clicked while it is shown as disabled, so
                        // the listener checks the flag itself.
                        if (!saveAlarm.isEnabled()) return;

                        Utils.logData("daysEnabled: " + TextUtils.join(" ", weekdaysEnabled.getWeekDayAdapter().getSelectedItems()));
                        try {

                            // The template is read again on each save and filled by toJson.
                            String scene = Utils.readAssetFile("json/alarm_scene_template.json");

                            // Device and room data are copied from the saved device into the alarm
                            // just before it is turned into JSON.
                            mAlarm.setDeviceID(mDeviceID)
                                    .setRoomID(mDevice.getRoomID())
                                    .setRoomName(mDevice.getRoomName());

                            JSONObject alarm = mAlarm.toJson(scene);

                            Utils.logData("Saving alarm " + alarm.toString(2));

                            Utils.showLoading(mActivity);

                            // A new alarm passes an empty ID here. On success, the scene ID from
                            // the response replaces the alarm's ID, and the enabled state is sent
                            // for that ID. Success leads back to the device's alarm list; either
                            // failure callback hides the loading indicator.
                            ApiProxy.setAlarmSceneForDevice(mActivity, mAlarm.getAlarmID(), alarm,
                                    response -> {
                                        // optString gives an empty string if the response has no
                                        // scene_id.
                                        mAlarm.setAlarmID(response.optString("scene_id"));
                                        ApiProxy.enableAlarmScene(mActivity, mAlarm.getAlarmID(), mAlarm.isEnabled(), enableResponse -> mActivity.showDeviceAlarmList(mDeviceID), () -> { Utils.hideLoading(mActivity); });

                                    }, () -> { Utils.hideLoading(mActivity); });

                        } catch (Exception e) {
                            // If reading the template or building the JSON fails, the error is
                            // only logged; the loading indicator has not been shown yet and
                            // nothing is sent.
                            Utils.logData(e.getMessage());
                            e.printStackTrace();
                        }
            });
            // Save starts enabled only for an alarm that already has an ID. A new alarm stays
            // disabled until checkSaveAlarm finds a message, at least one day and at least one
            // threshold.
            mAdapter.addItem(saveAlarm);

            // A non-empty ID means the alarm exists on the server, so it can be deleted.
            if(mAlarm.getAlarmID().length() > 0) {//Delete button for alarms already saved

                mAdapter.addItem(new SettingsItem()
                        .setItemType(SettingsItemsAdapter.ProfileItemViewType.BUTTON)
                        .setButtonResource(R.drawable.button_red)
                        .setItemTitle(getString(R.string.button_Delete_alarm))
                        .setLastItem(MainActivity.isDebuggable)
                        .setOnClickListener(v -> {

                            // The alarm is deleted only after the user confirms; the cancel
                            // callback does nothing.
                            Utils.showAlertDialog(mActivity, getString(R.string.label_Delete_alarm), getString(R.string.label_Delete_alarm_confirmation),
                            () -> {

                                Utils.showLoading(mActivity);

                                // On success the app returns to the device's alarm list; on
                                // failure only the loading indicator is hidden.
                                ApiProxy.deleteScene(mActivity, mAlarm.getAlarmID(), response -> {

                                    mActivity.showDeviceAlarmList(mDeviceID);

                                }, () -> {
                                    Utils.hideLoading(mActivity);
                                });
                            }, () -> {

                            });
                        }));
            }

            // Builds the same JSON as Save, for inspection only. The device and room fields are
            // filled only if a save has already set them, and any exception is ignored.
            if(MainActivity.isDebuggable) {

                mAdapter.addItem(new SettingsItem()
                        .setItemType(SettingsItemsAdapter.ProfileItemViewType.TEXT_LEFT)
                        .setItemTitle("View alarm JSON")
                        .setLastItem(true)
                        .setOnClickListener(view -> {

                            try {

                                String scene = Utils.readAssetFile("json/alarm_scene_template.json");

                                JSONObject alarm = mAlarm.toJson(scene);

                                Utils.showAlertDialog(mActivity, "Alarm JSON", alarm.toString(2), () -> {}, null);
                            } catch(Exception e) {}
                        }));
            }
        }

        // The adapter is attached only after every row has been added, then the loading indicator
        // is hidden and the list fades in.
        mRecyclerView.setAdapter(mAdapter);

        Utils.hideLoading(mActivity);
        mRecyclerView.startAnimation(MainActivity.fadeIn);
    }

    /**
     * Returns the ID read from the arguments, or null if there were none.
     */
    public String getDeviceID() {
        return mDeviceID;
    }

    /**
     * Logs the current thresholds, then decides whether Save is enabled. Needs saveAlarm set,
     * which setAlarmValues does before any listener can call this.
     */
    private void checkSaveAlarm() {

        Utils.logData(getString(R.string.label_Alarm_values,
                mAlarm.getMinTemperatureToDisplay("%.00f°"),
                mAlarm.getMaxTemperatureToDisplay("%.00f°"),
                mAlarm.getMinHumidityToDisplay("%.00f%%"),
                mAlarm.getMaxHumidityToDisplay("%.00f%%")
        ));

        // Save needs all three: a non-empty message, days that are not blank after trimming, and
        // at least one of the four thresholds. For example, message "Too hot" with only a high
        // temperature set enables Save if any day is selected.
        saveAlarm.setEnabled(
                (mAlarm.getMessageText().length() > 0)
                && (mAlarm.getDaysEnabled().trim().length() > 0)
                && (mAlarm.hasMaxTemperature() || mAlarm.hasMinTemperature() || mAlarm.hasMaxHumidity() || mAlarm.hasMinHumidity())
        );
        // Posted so the enabled state and any row changes are redrawn on the view's queue.
        mRecyclerView.post(() -> mAdapter.notifyDataSetChanged());
    }

    /**
     * time must be "hours:minutes" with numeric parts, such as "07:05". Text without a colon, or
     * with non-numeric parts, throws before the dialog opens. The picker uses 24-hour mode.
     */
    private void askForTime(String time, String title, TimePickerDialog.OnTimeSetListener onSelectTime) {

        String[] hourAndMinute = time.split(":");

        // Wraps the caller's listener so each pick is logged before it is passed on unchanged.
        TimePickerDialog dialog = new TimePickerDialog(mActivity, (timePicker, hour, minute) -> {
            Utils.logData("Selected: " + hour + ":" + minute);
            onSelectTime.onTimeSet(timePicker, hour, minute);
        }, Integer.parseInt(hourAndMinute[0]), Integer.parseInt(hourAndMinute[1]), true);
        dialog.setMessage(title);
        dialog.show();
    }

}
