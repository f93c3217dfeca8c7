/*
 * Shows one sensor device's settings as a list that is rebuilt from the device's cached settings
 * JSON, and sends each change the user makes to the server through ApiProxy. createInstance makes
 * the fragment with a device ID. onCreate loads the saved device, and onCreateView asks the server
 * for fresh settings, whose answer ends in showDeviceSettings. A Handler drives the refresh
 * indicator: queueRefreshing arms a delayed "still waiting" notice, stopRefreshing cancels it, and
 * refreshSettings adds a refetch three seconds later. Each successful change is written to the
 * device object and saved through Preferences, and many failed changes fall back to that refetch.
 */
package com.weldalia.shellynb.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.SettingsItemsAdapter;
import com.weldalia.shellynb.adapters.SettingsItemsAdapter.ProfileItemViewType;
import com.weldalia.shellynb.items.SettingsItem;
import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The first fetch and every picker or dialog go through mActivity, so setActivity has to be called
 * before the view is built.
 */
public class DeviceSettingsFragment extends Fragment
{
    /**
     * showDeviceSettings reads this flag so that a server answer arriving while no view exists
     * changes nothing.
     */
    public boolean isRunning = false;
    /**
     * Never reset, so the fade-in plays only on the first list build of this fragment instance,
     * not on rebuilds or on a recreated view.
     */
    public boolean settingsLoaded = false;
    public SwipeRefreshLayout swipeRefreshLayout;
    private View mView;
    private RecyclerView recyclerView;
    private SettingsItemsAdapter mAdapter;
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * fragment, and both runnables below run there.
     */
    private final Handler mHandler;

    private static final String ARG_DEVICE_ID = "deviceID";
    /**
     * Read back from the arguments in onCreate and passed to every ApiProxy call.
     */
    public String mDeviceID;

    /**
     * Every row reads its value from this object, and each successful change is written into it
     * and then saved with Preferences.updateShellyDevice.
     */
    private ShellyDevice mDevice;

    private Context mContext;
    private MainActivity mActivity;

    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * device ID travels in the arguments Bundle instead of a constructor parameter.
     */
    public DeviceSettingsFragment()
    {
        mHandler = new Handler();
        init();
    }

    /**
     * Cancels any pending notice and any pending refetch, then arms only the notice. Because it
     * also removes the refetch, refreshSettings must call it before posting the refetch, not
     * after.
     */
    public void queueRefreshing()
    {
        mHandler.removeCallbacks(setRefreshingRunnable);
        mHandler.removeCallbacks(doRefreshSettingsRunnable);
        mHandler.postDelayed(setRefreshingRunnable, Constants.WAIT_BEFORE_SET_REFRESHING);
    }

    public void stopRefreshing() { stopRefreshing(false); }
    /**
     * Cancels both runnables and hides the spinner. With true, the list is also rebuilt from the
     * settings cached on the device.
     */
    public void stopRefreshing(boolean updateSettings)
    {
        mHandler.removeCallbacks(setRefreshingRunnable);
        mHandler.removeCallbacks(doRefreshSettingsRunnable);
        swipeRefreshLayout.setRefreshing(false);

        if (updateSettings) {
            showDeviceSettings(mDevice.getSettings());
        }
    }

    public void refreshSettings()
    {
        // Order matters: stopRefreshing clears the spinner and both runnables, queueRefreshing
        // rearms the notice, and only then is the refetch posted, since queueRefreshing would have
        // removed it. If WAIT_BEFORE_SET_REFRESHING is below 3000 ms, the notice shows before the
        // refetch even starts.
        stopRefreshing();
        queueRefreshing();
        mHandler.postDelayed(doRefreshSettingsRunnable, 3000);
    }

    /**
     * The framework keeps the arguments Bundle across fragment re-creation, so onCreate can read
     * the ID back after a restore.
     */
    public static DeviceSettingsFragment createInstance(String deviceID)
    {
        DeviceSettingsFragment fragment = new DeviceSettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICE_ID, deviceID);
        fragment.setArguments(args);
        Utils.logData("Loading deviceSettingsFragment for device " + deviceID);
        return fragment;
    }

    public void setActivity(MainActivity activity)
    {
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments mDevice stays null, and onCreateView dereferences it at once, so the
        // fragment has to be made through createInstance.
        if (getArguments() != null) {
            mDeviceID = getArguments().getString(ARG_DEVICE_ID);
            mDevice = Preferences.getSavedShellyDevice(getContext(), mDeviceID, "HT1NB");
        }
    }

    @Override
    public void onDestroyView()
    {
        // Cleared together with the view, so isRunning is true only between onCreateView and
        // onDestroyView. The delayed notice and refetch go with the view.
        isRunning = false;
        stopRefreshing();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Set before any fetch starts, so the first answer is not dropped by the isRunning check
        // in showDeviceSettings.
        isRunning = true;
        mView = inflater.inflate(R.layout.fragment_device_settings, container, false);
        // Later calls and pickers use this view context, so it is only valid once the view has
        // been inflated.
        mContext = mView.getContext();
        recyclerView = mView.findViewById(R.id.list);


        swipeRefreshLayout = mView.findViewById(R.id.swr);
        swipeRefreshLayout.setColorSchemeColors(mContext.getResources().getColor(R.color.colorPrimary));
        // A pull to refresh refetches from the server and hands the outcome to stopRefreshing,
        // which hides the spinner.
        swipeRefreshLayout.setOnRefreshListener(() -> ApiProxy.getDeviceSettings(mContext, mDeviceID, this::stopRefreshing));
        mView.<TextView>findViewById(R.id.deviceName).setText(String.format(Locale.ENGLISH, "%s - %s", mDevice.getName(), mDevice.getRoomName()));
        mView.<ImageView>findViewById(R.id.deviceIcon).setImageResource(mDevice.getDeviceIcon());

        // Armed before the request so that a slow answer shows the notice. If the answer comes
        // first, showDeviceSettings cancels the notice.
        queueRefreshing();
        // The callback takes no payload and rebuilds from mDevice.getSettings(), so the list shows
        // whatever the device object holds when the request completes.
        ApiProxy.getDeviceSettings(mActivity, mDeviceID, () -> showDeviceSettings(mDevice.getSettings()));

        return mView;
    }

    public void showDeviceSettings(JSONObject settings)
    {
        // A late answer after the view is gone is dropped. A null argument falls back to the
        // cached settings. If the device has none cached either, the list is left exactly as it
        // was.
        if (!isRunning)
            return;

        if (settings == null)
            settings = mDevice.getSettings();

        if (settings == null)
            return;

        // A missing key counts as 0. When the count is above 0, the incoming settings are not
        // stored, every row below is built from the previously cached values, and an information
        // notice is added for online devices.
        boolean settingsArePending = settings.optInt("_pending_cmds", 0) > 0;
        Utils.logData("Device settings: " + settings.toString());

        if (!settingsArePending) {
            Utils.logData("Updating current device's settings.");
            mDevice.setSettings(settings);
            Preferences.updateShellyDevice(mContext, mDevice);
        } else Utils.logData("Settings are pending. Not updating current device.");

        // Data has arrived, so the pending notice is cancelled. A pending refetch is left in
        // place.
        mHandler.removeCallbacks(setRefreshingRunnable);
        // Each call builds a new layout manager and a new adapter, so no row state survives a
        // rebuild.
        recyclerView.setLayoutManager(new LinearLayoutManager(mView.getContext()));

        mAdapter = new SettingsItemsAdapter();

        mAdapter.addItem(new SettingsItem().setItemType(ProfileItemViewType.HEADER).setItemTitle(getString(R.string.label_General_settings)));

        SettingsItem nameItem = new SettingsItem().setItemType(ProfileItemViewType.TEXT_RIGHT).setItemTitle(getString(R.string.label_Device_name)).setLastItem(true).setItemDescription(mDevice.getName()).setDescriptionTextColour(R.color.colorPrimary);
        nameItem.setOnClickListener(view -> {
            mActivity.showTextInput(getString(R.string.label_Device_name), mDevice.getName(), newName -> {
                // Empty input and an unchanged name are ignored, so no request is sent and no
                // loading indicator appears.
                if (!newName.isEmpty() && !newName.equals(mDevice.getName())) {
                    Utils.logData("Renaming device " + mDeviceID + " to '" + newName + "'");
                    Utils.showLoading(mActivity);
                    ApiProxy.updateDeviceParameter(mActivity, mDeviceID, "name", newName,
                            response -> {
                        nameItem.setItemDescription(newName);
                        recyclerView.post(() -> mAdapter.notifyDataSetChanged());
                        mDevice.setName(newName);
                        Preferences.updateShellyDevice(mActivity, mDevice);
                        Utils.hideLoading(mActivity);
                    }, () -> Utils.hideLoading(mActivity));
                }
            }, null);
        });
        mAdapter.addItem(nameItem);

        SettingsItem roomItem = new SettingsItem().setItemType(ProfileItemViewType.TEXT_RIGHT).setItemTitle(getString(R.string.label_Room_the_device_is_in)).setItemDescription(mDevice.getRoomName()).setLastItem(true).setDescriptionTextColour(R.color.colorPrimary);
        // Only a successful update changes the row and the device's room, after which the activity
        // recounts its per-room device numbers. A failure does nothing.
        roomItem.setOnClickListener(view -> mActivity.showRoomList(true, room -> ApiProxy.updateDeviceParameter(mActivity, mDeviceID, "room_id", room.getId(),
                response -> {
            roomItem.setItemDescription(room.getName());
            mDevice.setRoomID(room.getId());
            mDevice.setRoomName(room.getName());
            Preferences.updateShellyDevice(mActivity, mDevice);
            mActivity.recountRoomDevices();
            mAdapter.notifyDataSetChanged();
                },
                () -> {})
        ));
        mAdapter.addItem(roomItem);

        // An offline device gets a warning in place of all sensor rows. The debug rows and the
        // delete button below are still added.
        if (!mDevice.isOnline())
            mAdapter.addItem(new SettingsItem().setItemType(ProfileItemViewType.BALLOON).setItemIcon(R.drawable.icon_warning).setItemTitle(getString(R.string.label_Device_is_offline_you_cannot_set_settings)));
        else {
            if (settingsArePending) {
                mAdapter.addItem(new SettingsItem().setItemType(ProfileItemViewType.BALLOON).setItemIcon(R.drawable.icon_info)
                        .setItemTitle("").setItemDescription(getString(R.string.label_Sensor_settings_will_apply_on_wake_up)));
            }

            // The sensor header appears only when there is a temperature or a rain sensor.
            if (mDevice.hasTemperatureSensor() || mDevice.hasRainSensor()) {
                mAdapter.addItem(new SettingsItem().setItemTitle(getString(R.string.label_Sensor_settings)).setItemType(ProfileItemViewType.HEADER));
            }

            // Rain mode is offered only for types that Utils.isDeviceNarrowBand rejects.
            if (mDevice.hasRainSensor() && !Utils.isDeviceNarrowBand(mActivity, mDevice.getType())) {
                SettingsItem rainItem = new SettingsItem().setItemType(ProfileItemViewType.TOGGLE)
                        .setItemTitle(getString(R.string.label_Rain_mode))
                        .setItemDescription(getString(R.string.label_Rain_mode_description))
                        .setChecked(mDevice.isInRainMode())
                        .setLastItem(true)
                        .setOnCheckedChangeListener((buttonView, isChecked) -> {
                            Utils.logData("Should enable rain mode? " + isChecked);
                            queueRefreshing();
                            // Unlike the other toggles, this one has no online check, and its
                            // failure path only stops the spinner without a refetch.
                            ApiProxy.setRainMode(getActivity(), mDeviceID, isChecked,
                                    response -> {
                                        mDevice.setInRainMode(isChecked);
                                        Preferences.updateShellyDevice(mActivity, mDevice, true);
                                        Utils.logData("Rain mode " + (isChecked ? "en" : "dis") + "abled!");
                                        stopRefreshing();
                                    },
                                    () -> stopRefreshing(false));
                        });
                mAdapter.addItem(rainItem);
            }

            if (mDevice.hasTemperatureSensor()) {
                // With the literal first, a null unit reads as not Fahrenheit, so the toggle
                // starts unchecked.
                SettingsItem toggleFahrenheitItem = new SettingsItem().setItemType(ProfileItemViewType.TOGGLE)
                        .setItemTitle(getString(R.string.label_Use_fahrenheit))
                        .setItemDescription(getString(R.string.label_Use_fahrenheit_description))
                        .setChecked("F".equals(mDevice.getTemperatureUnitsFromSettings()))
                        .setLastItem(true);

                toggleFahrenheitItem.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (!mDevice.isOnline())
                        return;

                    // Checked sends "F" and unchecked sends "C". The device and Preferences change
                    // only after the server accepts, and a failure triggers refreshSettings.
                    String tempUnits = isChecked ? "F" : "C";
                    Utils.logData("Setting " + mDeviceID + "'s tempUnits to " + tempUnits);
                    queueRefreshing();
                    ApiProxy.setTemperatureUnits(mContext, mDeviceID, tempUnits,
                            () -> {
                                mDevice.setTemperatureUnitsInSettings(tempUnits);
                                Preferences.updateShellyDevice(mContext, mDevice);
                                stopRefreshing();
                            }, this::refreshSettings);
                });
                mAdapter.addItem(toggleFahrenheitItem);
            }

            if (Utils.deviceHasTemperatureThreshold(mContext, mDevice)) {
                // In an English locale a cached threshold of 1.5 renders as "1.5°".
                SettingsItem temperatureThresholdItem = new SettingsItem().setItemType(ProfileItemViewType.DROPDOWN)
                        .setMinValue(0.5f).setMaxValue(4.5f).setStepValue(0.5f).setValueOffset(0.5f)
                        .setValue((float)mDevice.getTemperatureThreshold()).setValueLabelFormat("%.01f°")
                        .setItemTitle(getString(R.string.label_Temperature_threshold))
                        .setItemDescription(getString(R.string.label_Temperature_threshold_description))
                        .setSettingName("thr_t");

                temperatureThresholdItem.setOnClickListener(view -> {
                    if (!mDevice.isOnline())
                        return;

                    // The selector offers 0.5 to 5.0 in 0.5 steps, starting from the cached
                    // threshold. The pick is sent first, and only a success updates the device,
                    // Preferences and the row.
                    mActivity.showStringValuesSelector(0.5f, 5.0f, 0.5f, (float)mDevice.getTemperatureThreshold(),
                            getString(R.string.label_Temperature_threshold),
                            threshold -> {
                                queueRefreshing();
                                ApiProxy.setTemperatureThreshold(mContext, mDeviceID, threshold,
                                        () -> {
                                            mDevice.setTemperatureThreshold(threshold);
                                            Preferences.updateShellyDevice(mContext, mDevice);
                                            temperatureThresholdItem.setValue(threshold);
                                            mAdapter.notifyDataSetChanged();
                                            stopRefreshing();
                                        }, this::refreshSettings);
                            });
                });

                mAdapter.addItem(temperatureThresholdItem);

                // Seeded from the device so that changing only the humidity offset sends the
                // current temperature offset back unchanged.
                lastOffsetT = mDevice.getTemperatureOffset();
                SettingsItem offsetT = new SettingsItem().setItemType(ProfileItemViewType.DROPDOWN)
                        .setMinValue(0f).setMaxValue(20f).setStepValue(0.5f).setValueOffset(-10f)
                        .setValue((float)mDevice.getTemperatureOffset()).setLastItem(true).setValueLabelFormat("%.01f°")
                        .setItemTitle(getString(R.string.label_Temperature_offset))
                        .setItemDescription(getString(R.string.label_Temperature_offset_description))
                        .setSettingName("off_t");
                offsetT.setOnClickListener(view -> {
                    if (!mDevice.isOnline())
                        return;

                    // The row takes the pick at once, before the server answers, and saveOffsets
                    // then sends it together with lastOffsetH. The selector starts from the row's
                    // value, so a second pick starts at the first pick even if it was never
                    // accepted.
                    mActivity.showStringValuesSelector(-10.0f, 10.0f, 0.5f, offsetT.getValue(),
                            getString(R.string.label_Temperature_offset),
                            offset -> {
                                lastOffsetT = offset;
                                offsetT.setValue(offset);
                                recyclerView.post(() -> mAdapter.notifyDataSetChanged());
                                saveOffsets();
                            });
                });
                lastOffsetT = mDevice.getTemperatureOffset();
                mAdapter.addItem(offsetT);
            }

            if (Utils.deviceHasHumidityThreshold(mContext, mDevice)) {
                // Declared first so the toggle's listener below can refer to it. Its type, value
                // and click listener are set further down, before any tap can reach that listener.
                final SettingsItem humidityThresholdItem = new SettingsItem();
                SettingsItem enableHumidityThresholdItem = new SettingsItem().setItemType(ProfileItemViewType.TOGGLE)
                        .setItemTitle(getString(R.string.label_Humidity_threshold))
                        .setItemDescription(getString(R.string.label_Enable_humidity_threshold_description))
                        .setChecked(mDevice.getHumidityThreshold() > 0)
                        .setSettingName("thr_h");

                enableHumidityThresholdItem.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (!mDevice.isOnline())
                        return;

                    Utils.logData("Humidity threshold enabled: " + isChecked);
                    // On gives 1 and off gives 0. The cached device marks the threshold as off
                    // with 0, as the > 0 checks here show.
                    float thr = isChecked ? 1f : 0f;

                    // Turning on sends nothing yet: the row is enabled at 1 and saved only
                    // locally, then its own click listener opens the selector, and the value
                    // picked there is what reaches the server.
                    if (isChecked) {
                        humidityThresholdItem.setValue(thr);
                        humidityThresholdItem.setEnabled(isChecked);
                        recyclerView.post(() -> mAdapter.notifyDataSetChanged());
                        mDevice.setHumidityThreshold(1f);
                        Preferences.updateShellyDevice(mContext, mDevice);
                        // Open the value selector right away so the user picks the threshold
                        humidityThresholdItem.getOnClickListener().onClick(null);
                    } else ApiProxy.setHumidityThreshold(mContext, mDeviceID, thr,
                            () -> {
                                // Runs only after the server has accepted 0, so the row is
                                // disabled only then. A failure refetches through refreshSettings.
                                mDevice.setHumidityThreshold(thr);
                                Preferences.updateShellyDevice(mContext, mDevice);
                                humidityThresholdItem.setEnabled(false);
                                humidityThresholdItem.setValue(0f);
                                recyclerView.post(() -> mAdapter.notifyDataSetChanged());
                            }, this::refreshSettings);
                });

                mAdapter.addItem(enableHumidityThresholdItem);

                // The row is enabled only while the cached threshold is above 0. A cached 12
                // renders as "12.0%" in an English locale.
                humidityThresholdItem.setItemType(ProfileItemViewType.DROPDOWN).setItemTitle(" ")
                        .setValue((float)mDevice.getHumidityThreshold())
                        .setItemDescription(getString(R.string.label_Humidity_threshold_description))
                        .setEnabled(mDevice.getHumidityThreshold() > 0)
                        .setValueLabelFormat("%.01f%%")
                        .setSettingName("thr_h");

                humidityThresholdItem.setOnClickListener(view -> {
                    if (!mDevice.isOnline())
                        return;

                    // The selector runs from 1 to 50 in steps of 1. A success also syncs the
                    // toggle, so any value above 0 leaves it checked.
                    mActivity.showStringValuesSelector(1.0f, 50.0f, 1.0f, (float)mDevice.getHumidityThreshold(),
                            getString(R.string.label_Humidity_threshold),
                            threshold -> ApiProxy.setHumidityThreshold(mContext, mDeviceID, threshold,
                                    () -> {
                                        mDevice.setHumidityThreshold(threshold);
                                        Preferences.updateShellyDevice(mContext, mDevice);
                                        humidityThresholdItem.setValue(threshold);
                                        enableHumidityThresholdItem.setChecked(threshold > 0f);
                                        mAdapter.notifyDataSetChanged();
                                    }, this::refreshSettings));
                });

                mAdapter.addItem(humidityThresholdItem);

                final SettingsItem offsetH = new SettingsItem().setItemType(ProfileItemViewType.DROPDOWN)
                        .setValue((float)mDevice.getHumidityOffset())
                        .setItemTitle(getString(R.string.label_Humidity_offset))
                        .setValueLabelFormat("%.01f%%")
                        .setLastItem(true)
                        .setItemDescription(getString(R.string.label_Humidity_offset_description))
                        .setSettingName("off_h");
                offsetH.setOnClickListener(view -> {
                    if (!mDevice.isOnline())
                        return;

                    // The selector runs from -10 to 10 in whole steps. As with the temperature
                    // offset, the row changes before the server answers, and saveOffsets sends
                    // both offsets.
                    mActivity.showStringValuesSelector(-10f, 10f, 1f, offsetH.getValue(),
                            getString(R.string.label_Humidity_offset),
                            offset -> {
                                lastOffsetH = offset;
                                offsetH.setValue(offset);
                                recyclerView.post(() -> mAdapter.notifyDataSetChanged());
                                saveOffsets();
                            });
                });

                // Seeded from the device so that a temperature-offset change sends this humidity
                // offset back unchanged.
                lastOffsetH = mDevice.getHumidityOffset();
                mAdapter.addItem(offsetH);
            }

            // Only types "SHHT-1" and "HT1NB" get the external power row. Other types add nothing
            // here.
            switch (mDevice.getType()) {
                case "SHHT-1":
                case "HT1NB":
                    SettingsItem externalPowerToggle = new SettingsItem().setItemType(ProfileItemViewType.TOGGLE)
                            .setItemTitle(getString(R.string.label_External_power_supply))
                            .setChecked(mDevice.isOnExternalPower())
                            .setOnCheckedChangeListener((buttonView, isChecked) -> {
                                if (!mDevice.isOnline())
                                    return;

                                Utils.logData((isChecked ? "En" : "Dis") + "abling power supply");
                                // No queueRefreshing is called here, so no waiting notice appears.
                                // Success still calls stopRefreshing, and failure refetches
                                // through refreshSettings.
                                ApiProxy.setPowerSupply(mContext, mDeviceID, isChecked,
                                        () -> {
                                            mDevice.setOnExternalPower(isChecked);
                                            Preferences.updateShellyDevice(mContext, mDevice);
                                            stopRefreshing();
                                        }, this::refreshSettings);
                            })
                            .setLastItem(true);
                    mAdapter.addItem(externalPowerToggle);
                    break;
                default:
            }
        }

        // These raw-data rows are added only when MainActivity.isDebuggable is set, and they are
        // shown whether the device is online or not.
        if (MainActivity.isDebuggable) {
            mAdapter.addItem(new SettingsItem().setItemType(ProfileItemViewType.HEADER).setItemTitle("Development settings"));

            mAdapter.addItem(new SettingsItem().setItemType(ProfileItemViewType.TEXT_LEFT)
                    .setItemTitle("View raw device settings")
                    .setLastItem(true)
                    .setOnClickListener(view -> {
                        // toString(2) pretty-prints with a two-space indent. Any exception,
                        // including a null JSON object, is swallowed, so the tap then shows
                        // nothing.
                        try {
                            new AlertDialog.Builder(mActivity, Utils.getDialogTheme())
                                    .setTitle(mDeviceID)
                                    .setMessage(mDevice.getSettings().toString(2))
                                    .setPositiveButton(R.string.button_OK, null)
                                    .create()
                                    .show();
                        } catch (Exception ignored) {}
                    }));

            mAdapter.addItem(new SettingsItem().setItemType(ProfileItemViewType.TEXT_LEFT)
                    .setItemTitle("View raw device status")
                    .setLastItem(true)
                    .setOnClickListener(view -> {
                        try {
                            new AlertDialog.Builder(mActivity, Utils.getDialogTheme())
                                    .setTitle(mDeviceID)
                                    .setMessage(mDevice.getStatus().toString(2))
                                    .setPositiveButton(R.string.button_OK, null)
                                    .create()
                                    .show();
                        } catch (Exception ignored) {}
                    }));

            mAdapter.addItem(new SettingsItem().setItemType(ProfileItemViewType.TEXT_LEFT)
                    .setItemTitle("View raw device sensor data")
                    .setLastItem(true)
                    .setOnClickListener(view -> {
                        try {
                            new AlertDialog.Builder(mActivity, Utils.getDialogTheme())
                                    .setTitle(mDeviceID)
                                    .setMessage(mDevice.getSensorValues().toString(2))
                                    .setPositiveButton(R.string.button_OK, null)
                                    .create()
                                    .show();
                        } catch (Exception ignored) {}
                    }));

            mAdapter.addItem(new SettingsItem().setItemType(ProfileItemViewType.TEXT_LEFT)
                    .setItemTitle("View all data")
                    .setLastItem(true)
                    .setOnClickListener(view -> {
                        try {
                            new AlertDialog.Builder(mActivity, Utils.getDialogTheme())
                                    .setTitle(mDeviceID)
                                    .setMessage(mDevice.toJson().toString(2))
                                    .setPositiveButton(R.string.button_OK, null)
                                    .create()
                                    .show();
                        } catch (Exception ignored) {}
                    }));
        }

        // Added for every device, online or not, and always as the last row.
        SettingsItem deleteDeviceItem = new SettingsItem().setItemType(ProfileItemViewType.BUTTON);
        deleteDeviceItem.setButtonResource(R.drawable.button_red);
        deleteDeviceItem.setItemTitle(getString(R.string.button_Delete_device));
        // Nothing is sent until the user confirms with Yes. No closes the dialog without a
        // request.
        deleteDeviceItem.setOnClickListener(view -> new AlertDialog.Builder(mActivity, Utils.getDialogTheme())
                .setTitle(R.string.label_Delete_device)
                .setMessage(getString(R.string.label_Delete_device_description, mDevice.getName()))
                .setPositiveButton(R.string.button_Yes, (dialog, which) -> {
                    Utils.showLoading(mActivity);
                    ApiProxy.deleteDevice(mActivity, mDeviceID,
                            () -> {
                                // The local copy is removed only after the server confirms the
                                // deletion, and the app then returns to the home page. A failed
                                // delete only hides the loading indicator.
                                Preferences.removeShellyDevice(mActivity, mDeviceID);
                                Utils.tellMainActivityTo(mActivity, "switchPage", "page", R.id.mmHome);
                            },
                            () -> Utils.hideLoading(mActivity));
                }).setNegativeButton(R.string.button_No, null).create().show());
        mAdapter.addItem(deleteDeviceItem);

        // Counts every row added in this build, headers and notices included.
        Utils.logData("Device settings count: " + mAdapter.getItemCount());
        // Setting the adapter last means the RecyclerView sees the complete list at once instead
        // of each addition.
        recyclerView.setAdapter(mAdapter);

        // The flag flips on the first build, so the fade-in never plays again for this instance.
        if (!settingsLoaded) {
            settingsLoaded = true;
            recyclerView.startAnimation(MainActivity.fadeIn);
        }

        // Hides the spinner after any completed build: the first fetch, a pull to refresh, or a
        // rebuild from the cache.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * These are kept as fields because setTAndHOffsets always sends both offsets, so each picker
     * needs the other's current value. Each stays 0 until its block in showDeviceSettings seeds
     * it, and that 0 is what gets sent if the block was never built.
     */
    private double lastOffsetT = 0;
    private double lastOffsetH = 0;

    /**
     * The rows already show the new offsets. The device and Preferences take them only after the
     * server accepts, and a failure triggers refreshSettings.
     */
    private void saveOffsets()
    {
        queueRefreshing();
        ApiProxy.setTAndHOffsets(mContext, mDeviceID, (float)lastOffsetT, (float)lastOffsetH,
                () -> {
                    mDevice.setTemperatureOffset((float)lastOffsetT);
                    mDevice.setHumidityOffset((float)lastOffsetH);
                    Preferences.updateShellyDevice(mContext, mDevice);
                    stopRefreshing();
                }, this::refreshSettings);
    }

    /**
     * Fires after WAIT_BEFORE_SET_REFRESHING unless an answer cancelled it first, then shows the
     * spinner and a toast. The null check covers a post made before onCreateView, and the toast is
     * skipped when no activity has been set.
     */
    private final Runnable setRefreshingRunnable = () -> {
        if (swipeRefreshLayout == null)
            return;

        Utils.logData("Still waiting for settings...");

        if (mActivity != null)
            Toast.makeText(mActivity, R.string.label_Still_waiting_for_settings, Toast.LENGTH_SHORT).show();

        swipeRefreshLayout.setRefreshing(true);
    };

    /**
     * Posted 3000 ms ahead by refreshSettings. It refetches and passes the outcome to
     * stopRefreshing.
     */
    private final Runnable doRefreshSettingsRunnable =
            () -> ApiProxy.getDeviceSettings(mContext, mDeviceID, this::stopRefreshing);

    private void init()
    {
    }

    /**
     * Always returns false, whatever state the fragment is in.
     */
    public boolean hasBackStack()
    {
        return false;
    }
}
