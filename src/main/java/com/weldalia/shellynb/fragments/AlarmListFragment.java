/*
 * Lists one device's alarms as toggle rows under a header and lets the user open, add, enable or
 * disable them. createInstance stores the device id, onCreate reads it, and onCreateView loads the
 * saved device and wires the add button. setAlarmList uses mRecyclerView and mDevice, so it needs
 * onCreateView to have run first. It builds a fresh adapter and ends the loading indicator.
 * Toggling a row asks the server to change the alarm and either records the new state or flips the
 * switch back.
 */
package com.weldalia.shellynb.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.SettingsItemsAdapter;
import com.weldalia.shellynb.items.SettingsItem;
import com.weldalia.shellynb.items.ShellyAlarm;
import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;

import java.util.List;

import org.json.JSONObject;

public class AlarmListFragment extends Fragment
{
    private static final String DEVICE_ID = "deviceID";
    private MainActivity mActivity;
    private String mDeviceID;
    private RecyclerView mRecyclerView;
    private ShellyDevice mDevice;
    public boolean isRunning = false;
    private SettingsItemsAdapter mAdapter;

    public AlarmListFragment()
    {
    }

    public static AlarmListFragment createInstance(String deviceID)
    {
        AlarmListFragment fragment = new AlarmListFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_ID, deviceID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mDeviceID = getArguments().getString(DEVICE_ID);
        }
    }

    @Override
    public void onDestroyView()
    {
        isRunning = false;
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        mActivity = (MainActivity)getActivity();
        View myView = inflater.inflate(R.layout.fragment_alarm_list, container, false);
        // The device read here supplies the name and room shown in the header built by
        // setAlarmList.
        mDevice = Preferences.getSavedShellyDevice(mActivity, mDeviceID, "");
        mRecyclerView = myView.findViewById(R.id.rvAlarms);

        // The new alarm starts enabled and is numbered by the adapter's item count, which includes
        // the header. With two alarms listed the count is 3, so the new one is numbered 3. Before
        // any list is set it is numbered 1.
        myView.findViewById(R.id.btnAddAlarm).setOnClickListener(
                (View v) -> mActivity.showDeviceAlarmFragment(mDeviceID, (new ShellyAlarm()).setEnabled(true).setAlarmName(getString(R.string.label_Alarm__d, mAdapter != null ? mAdapter.getItemCount() : 1))));

        isRunning = true;
        return myView;
    }

    public void setAlarmList(List<ShellyAlarm> alarmList){
        // A new adapter on each call rebuilds the list instead of adding to the old one.
        mAdapter = new SettingsItemsAdapter();
        mAdapter.addItem((new SettingsItem())
                .setItemType(SettingsItemsAdapter.ProfileItemViewType.HEADER)
                .setItemTitle(getString(R.string.title_Alarms__s__s, mDevice.getName(), mDevice.getRoomName()))
                .setLastItem(true));

        // An empty list leaves only the header row.
        for ( ShellyAlarm alarm : alarmList){
            SettingsItem item = (new SettingsItem())
                    .setItemType(SettingsItemsAdapter.ProfileItemViewType.TOGGLE);
            // With setDoNotToggleOnClick(true), a row tap runs the click listener, which opens the
            // alarm editor.
            item.setItemTitle(alarm.getAlarmName())
                    .setDoNotToggleOnClick(true)
                    .setChecked(alarm.isEnabled())
                    .setOnClickListener( view -> {
                        Utils.logData("Alarm clicked: "+ alarm.getAlarmID());
                        mActivity.showDeviceAlarmFragment(mDeviceID, alarm);})
                    .setOnCheckedChangeListener((buttonView, isChecked) -> {
                        Utils.logData("Should " + (isChecked ? "en" : "dis") + "able alarm "+alarm.getAlarmID());
                        // The alarm's enabled state changes only when the server call succeeds.
                        // runOnUiThread shows the toast on the main thread whatever thread runs
                        // the callback.
                        ApiProxy.enableAlarmScene(mActivity, alarm.getAlarmID(), isChecked, (JSONObject response) -> {
                            alarm.setEnabled(isChecked);
                            mActivity.runOnUiThread(() -> Toast.makeText(mActivity, getString(isChecked ? R.string.label_Alarm__s_enabled : R.string.label_Alarm__s_disabled, alarm.getAlarmName()), Toast.LENGTH_SHORT).show());
                            Utils.logData("Alarm "+(isChecked?"en": "dis")+"abled");
                        }, () -> {
                            // The switch goes back when the server did not change the alarm.
                            item.setChecked(!isChecked);
                            // Redraws the rows so the reverted switch appears.
                            mAdapter.notifyDataSetChanged();
                        });
                    })
                    .setItemDescription(
                            alarm.getMessageText()+"\n"+ getString(R.string.label_Alarm_values, alarm.getMinTemperatureToDisplay("%.00f°"), alarm.getMaxTemperatureToDisplay("%.00f°"), alarm.getMinHumidityToDisplay("%.00f%%"), alarm.getMaxHumidityToDisplay("%.00f%%")
                        ))
                    .setDescriptionTextColour(R.color.colorPrimary)
                    .setLastItem(true);
            mAdapter.addItem(item);
        }

        // Attaching the adapter shows the rows; the loading indicator is then hidden and the list
        // fades in.
        mRecyclerView.setAdapter(mAdapter);
        Utils.hideLoading(mActivity);
        mRecyclerView.startAnimation(MainActivity.fadeIn);
    }

    /**
     * Returns the id passed to createInstance.
     */
    public String getDeviceID(){
        return mDeviceID;
    }
}
