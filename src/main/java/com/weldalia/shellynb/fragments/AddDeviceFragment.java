/*
 * Shows a form for naming a newly found device and choosing its room, then registers the device.
 * createInstance packs type, id and code into the arguments, which onCreate reads back.
 * onCreateView fills the header from the type and wires the name field, room selector and save
 * button. Save requires a non-blank name and a non-dummy room, then calls addNBDevice. On success
 * it builds a ShellyDevice from lookups keyed by the type's layout index, stores it locally, sends
 * its parameters to the server and, once they are saved, opens the device info screen.
 */
package com.weldalia.shellynb.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.items.ShellyRoom;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;

import org.json.JSONObject;

public class AddDeviceFragment extends Fragment
{
    private static final String DEVICE_CODE = "deviceCode";
    private static final String DEVICE_ID = "deviceId";
    private static final String DEVICE_TYPE = "deviceType";
    private MainActivity mActivity;
    private View mView;
    private Handler mHandler = new Handler();
    private TextView roomSelector;
    private InputMethodManager ime;
    private EditText nameDevice;
    /**
     * Starts as a default room, which the save check rejects while isDummy() is true;
     * setRoomForDevice or the room picker replaces it.
     */
    private ShellyRoom roomForDevice = new ShellyRoom();
    private String deviceType;
    private String deviceID;
    private String deviceCode;
    /**
     * Public flag that is true from onCreateView until onDestroyView.
     */
    public boolean isRunning = false;

    public AddDeviceFragment(){
    }

    /**
     * Values go into the argument Bundle rather than straight into fields so they survive the
     * system recreating the fragment; onCreate reads them back.
     */
    public static AddDeviceFragment createInstance(String deviceType, String deviceID, String deviceCode){
        AddDeviceFragment fragment = new AddDeviceFragment();
        Bundle args = new Bundle();
        args.putString(DEVICE_CODE, deviceCode);
        args.putString(DEVICE_TYPE, deviceType);
        args.putString(DEVICE_ID, deviceID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is made with the bare constructor, and the three
        // fields then stay null.
        if (getArguments() != null)
        {
            deviceCode = getArguments().getString(DEVICE_CODE);
            deviceID = getArguments().getString(DEVICE_ID);
            deviceType = getArguments().getString(DEVICE_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mActivity = (MainActivity) getActivity();
        ime = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        isRunning = true;

        mView = inflater.inflate(R.layout.fragment_add_device, container, false);

        TextView tDeviceName = mView.findViewById(R.id.deviceName);
        tDeviceName.setText(Utils.getDeviceNameForType(mActivity,deviceType));
        TextView tDeviceID = mView.findViewById(R.id.deviceId);
        tDeviceID.setText(deviceID);
        ImageView ivDeviceIcon = mView.findViewById(R.id.deviceIcon);
        ivDeviceIcon.setImageResource(Utils.getDeviceInfoIcon(mActivity, deviceType));

        nameDevice = mView.findViewById(R.id.nameDevice);
        nameDevice.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus)
            {
                ime.hideSoftInputFromWindow(nameDevice.getWindowToken(), 0);
            }
        });

        roomSelector = mView.findViewById(R.id.roomSelector);
        // A room set through setRoomForDevice before the view is built is shown here in the
        // primary colour; otherwise the selector keeps its layout text.
        if ( ! roomForDevice.isDummy() ){
            roomSelector.setText(roomForDevice.getName());
            roomSelector.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));
        }
        roomSelector.setOnClickListener(v -> {
            // Hides the keyboard before the room list opens so it does not cover the list.
            ime.hideSoftInputFromWindow(nameDevice.getWindowToken(), 0);
            mActivity.showRoomList(true, room -> {
                Utils.logData("Room selected: " + room.toString());
                roomSelector.setText(room.getName());
                roomSelector.setTextColor(mActivity.getResources().getColor(R.color.colorPrimary));
                // Storing the picked room is what lets the save check's room test pass.
                roomForDevice = room;
            });
        });

        mView.findViewById(R.id.save).setOnClickListener(view -> {
            // A name of only spaces counts as empty; the callback given to the alert refocuses the
            // field and reopens the keyboard after 250 ms.
            if ( nameDevice.getText().toString().trim().length() == 0 ){
                Utils.logData("NO NAME");
                Utils.showAlertDialog(mActivity,
                        getString(R.string.label_Error),
                        getString(R.string.error_Enter_device_name),
                        () -> mHandler.postDelayed( () -> {
                            nameDevice.requestFocus();
                            ime.showSoftInput(nameDevice,0);
                        },250),
                        null);
                return;
            }
            // Without a room, the alert's callback clicks the selector after 250 ms, which reopens
            // the room list.
            if ( roomForDevice.isDummy() ){
                Utils.logData("NO ROOM");
                Utils.showAlertDialog(mActivity,
                        getString(R.string.label_Error),
                        getString(R.string.error_Choose_room_for_device),
                        () -> mHandler.postDelayed( () -> roomSelector.performClick(),250 ),
                        null);
                return;
            }

            // The device record is built only after the server accepts the id, and the name is
            // read from the field at that moment, not when save was tapped.
            ApiProxy.addNBDevice(mActivity, deviceID, (JSONObject response) -> {
                ShellyDevice device = new ShellyDevice();
                device.setType(deviceType);
                device.setId(deviceID);
                device.setName(nameDevice.getText().toString());
                device.setRoomID(roomForDevice.getId());
                device.setRoomName(roomForDevice.getName());

                // One layout index selects the category, both layouts, icon, description and use
                // case from the same lookups. The template joins type and category with a dash.
                int index = Utils.getDeviceLayoutIndex(mActivity,deviceType);
                device.setCategory(Utils.getDeviceCategory(mActivity, index));
                device.setTemplate(device.getType()+"-"+device.getCategory());
                device.setDashboardViewLayoutID(Utils.getDeviceDashboardLayoutID(mActivity, index));
                device.setDeviceViewLayoutID(Utils.getDeviceInfoFragmentLayoutID(mActivity, index));
                device.setDeviceIcon(Utils.getDeviceInfoIcon(mActivity, index));
                device.setDescription(Utils.getDeviceDescription(mActivity, index));
                device.setUseCase(Utils.getDeviceUseCase(mActivity,index));
                // The device is stored locally before the parameter call, so the local copy
                // remains even if that call fails.
                Preferences.updateShellyDevice(mActivity, device);
                // The two arrays are matched by position, and the room id is sent as its decimal
                // string.
                ApiProxy.saveNewDeviceParameter(mActivity, deviceID,
                        new String[]{"name", "type", "category", "template", "room_id"},
                        new String[]{device.getName(), deviceType, device.getCategory(), device.getTemplate(), String.valueOf(device.getRoomID())}, (saveResponse) -> {
                            mActivity.showDeviceInfoFragment(deviceID);
                            // hideLoading runs on both outcomes of the parameter save.
                            Utils.hideLoading(mActivity);
                        },
                        () -> Utils.hideLoading(mActivity));
            }, null);
        });
        mView.startAnimation(MainActivity.fadeIn);
        return mView;
    }

    @Override
    public void onDestroyView()
    {
        isRunning = false;
        super.onDestroyView();
    }

    /**
     * Only replaces the field; the selector label shows the room only if this runs before
     * onCreateView.
     */
    public void setRoomForDevice(ShellyRoom room){
        Utils.logData("Room selected: " + room.getName());
        roomForDevice = room;
    }
}
