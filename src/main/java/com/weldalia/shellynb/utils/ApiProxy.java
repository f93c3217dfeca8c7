package com.weldalia.shellynb.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Base64;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.items.ShellyRoom;
import com.weldalia.shellynb.volley.MyVolley;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central class for all API requests
 */
public class ApiProxy {

    /**
     * Set by init and used for the network check, error dialogs, login preferences and deleteRoom.
     * While it is null, every request is treated as "no network" and is not sent.
     */
    private static MainActivity mContext;

    public static void init(MainActivity context) {

        mContext = context;

    }



    /**
     * Events are broadcast to every registered listener; noNetwork carries a Runnable that repeats
     * the failed request.
     */
    public interface ApiProxyEventListener {
        void noNetwork(Runnable retry);
        void tokenExpired();
        void tokenReceived();
        void refreshTokenExpired();
        void statusJsonReceived(JSONObject stat);
        void userSettingsArrived(JSONObject settings);
        void userInterfaceDataArrived();
        void deviceStatusArrived(String deviceID, JSONObject deviceStatus);
        void deviceStatisticsArrived(String deviceID, JSONObject response);
        void deviceSettingsArrived(String deviceID, JSONObject deviceSettings);
        void eventLogArrived(JSONArray logEvents);
    }

    /**
     * Listeners are called in registration order for every event. Adding or removing one from
     * inside a callback would break the for-each loops with a ConcurrentModificationException.
     */
    private static final List<ApiProxyEventListener> apiProxyEventListeners = new ArrayList<>();

    /**
     * Error codes that are counted but never shown to the user.
     */
    private static final String[] ignoreErrorKeys = new String[] { "no_data", "room_not_empty" };

    /**
     * Holds the last response JSON, or the last error text; it is empty while a request is in
     * flight.
     */
    public static String lastApiResponse = "";

    /**
     * LOG_IN, LOG_OUT, RESET_PASSWORD_BY_EMAIL, CREATE_ACCOUNT and TIMEZONE_AUTODETECT are
     * absolute URLs. All others are paths appended to the per-user "userApiUrl" that logIn stores,
     * so they need a prior login.
     */
    public static final String LOG_IN                                       = Constants.API_BASE_URL + "/auth/login/?email=%s&password=%s";
    public static final String LOG_OUT                                      = Constants.API_BASE_URL + "/auth/logout";
    public static final String GET_USER_SETTINGS                            = "/user/get_settings/";
    public static final String SET_PUSH_NOTIFICATIONS_PERMISSIONS           = "/user/set_push_notifications_permissions/";
    public static final String SET_MAIL_NOTIFICATIONS_PERMISSIONS           = "/user/set_mail_notifications_permissions/";
    public static final String SET_USER_LANGUAGE                            = "/user/set_language/?lang=%s";
    public static final String GET_ALL_DEVICES_STATUS                       = "/device/all_status/";
    public static final String GET_DEVICE_STATUS                            = "/device/status/?id=%s";
    public static final String GET_DEVICE_SETTINGS                          = "/device/settings/?id=%s";
    public static final String GET_DEVICE_STATISTICS_PREDEFINED             = "/statistics/%s/values/?id=%s&date_range=%s";
    public static final String GET_DEVICE_STATISTICS_CUSTOM                 = "/statistics/%s/values/?id=%s&date_range=custom&date_from=%s&date_to=%s";
    public static final String GET_EVENT_LOG                                = "/events/event_log/";
    public static final String GET_SCENE_LIST                               = "/scene/list";
    public static final String SAVE_SCENE                                   = "/scene/%s";
    public static final String ENABLE_SCENE                                 = "/scene/enable/";
    public static final String DELETE_SCENE                                 = "/scene/delete/?id=%s";
    public static final String GET_DEVICE_LIST                              = "/interface/device/list/";
    public static final String SET_SENSOR_POWER_SUPPLY                      = "/device/sensor/settings/power_supply";
    public static final String SET_SENSOR_TEMPERATURE_UNITS                 = "/device/sensor/settings/temperature";
    public static final String SET_SENSOR_TEMPERATURE_THRESHOLD             = "/device/sensor/settings/temperature_threshold";
    public static final String SET_SENSOR_HUMIDITY_THRESHOLD                = "/device/sensor/settings/humidity_threshold";
    public static final String SET_SENSOR_OFFSETS                           = "/device/sensor/settings/set_offset";
    public static final String SET_SENSOR_RAIN_MODE                         = "/device/sensor/settings/rain_mode";
    public static final String ADD_NB_DEVICE                                = "/device/add_nb/?id=%s";
    public static final String IS_NB_DEVICE_AVAILABLE                       = "/device/is_nb_available/?id=%s";
    public static final String SAVE_ROOM_DATA                               = "/interface/room/save";
    public static final String BULK_UPDATE_DEVICE_INTERFACE_DATA                = "/interface/device/bulk_update";
    public static final String BULK_DELETE_DEVICE_INTERFACE_DATA                = "/interface/device/bulk_delete";
    public static final String BULK_ADD_DEVICE_INTERFACE_DATA                   = "/interface/device/bulk_add";
    public static final String GET_ROOM_LIST                                = "/interface/room/list/";
    public static final String DELETE_DEVICE                                = "/device/delete/?id=%s";
    public static final String DELETE_ROOM                                  = "/interface/room/delete/?id=%s";
    public static final String RESET_PASSWORD_BY_EMAIL                      = Constants.API_BASE_URL + "/auth/reset_password/?email=%s";
    public static final String CREATE_ACCOUNT                               = Constants.API_BASE_URL + "/auth/register";
    public static final String DELETE_USER                                  = "/user/delete_user";
    public static final String TIMEZONE_AUTODETECT                          = Constants.API_BASE_URL + "/timezone/autodetect";

    /**
     * Sends a request for account deletion
     * @param ctx = Context
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void deleteAccount(Context ctx, Runnable onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + DELETE_USER;
        
        _sendVolleyRequest(url, true, null, true, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Creates a new account
     * @param username = E-mail as login
     * @param password = Desired password
     * @param language = Details for user's language and E-mail texts
     * @param timezone = Details for user's local time
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void createAccount(String username, String password, String language, String timezone, Runnable onSuccess, Runnable onError) {

        Map<String, String> params = new HashMap<>();

        params.put("email",         username);
        // Android Base64 without NO_WRAP ends its output with a line break; trim removes it.
        // Example: "abc" encodes to "YWJj".
        params.put("password",      new String(Base64.encode(password.getBytes(), Base64.URL_SAFE)).trim());
        params.put("lang",          language);
        params.put("timezone",      timezone);

        _sendVolleyRequest(CREATE_ACCOUNT, true, params, false, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }




    // This is the core Volley function. Without a network connection, the listeners get a callback that retries
    // the request.

    private static void _sendVolleyRequest(String url, boolean isPostRequest, Map<String, String> params, boolean requiresAuthorization, Response.Listener<JSONObject> onResponse, Runnable onError) {
        

        // Sanity check for network presence
        if ((mContext == null) || (!Utils.isConnectedToAnyNetwork(mContext))) {

            // Each listener gets its own retry. Running a retry repeats the whole call, network
            // check included, with the same arguments. If several listeners run theirs, the
            // request is sent once per run.
            for (ApiProxyEventListener cb : apiProxyEventListeners) {
                cb.noNetwork(() -> _sendVolleyRequest(url, isPostRequest, params, requiresAuthorization, onResponse, onError));
            }
            return;
        }

        // Cleared before sending so callers never read text left over from an earlier request.
        lastApiResponse = "";
        MyVolley.sendRequest(isPostRequest ? Request.Method.POST : Request.Method.GET, url, params, response -> _responseSuccess(response, onResponse), error -> _responseError(error, onError), requiresAuthorization);

    }

    private static void _responseSuccess(JSONObject response, Response.Listener<JSONObject> onResponse) {

        // Stored before onResponse runs, so callbacks can read the raw response from
        // lastApiResponse.
        lastApiResponse = response.toString();

        if (onResponse != null) {
            onResponse.onResponse(response);
        }

    }

    private static void _responseError(VolleyError error, Runnable onError) {

        // Runs first so lastApiResponse already holds the error text when onError runs.
        processError(error);

        if (onError != null) {
            onError.run();
        }
    }

    /**
     * Gets the user's settings & preferences
     * @param ctx = Context
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void getUserSettings(Context ctx, Runnable onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + GET_USER_SETTINGS;

        Utils.logData("Asking for user settings...");
        _sendVolleyRequest(url, false, null, true, response -> {

            try {

                Utils.logData("User settings: " + response.toString(2));

                // Throws when "settings" is missing. The catch below then skips everything, and
                // neither the listeners, onSuccess nor onError are called.
                JSONObject settings = response.getJSONObject("settings");

                // A missing key falls back to "0" (off). A JSON null arrives from optString as the
                // text "null" and becomes "2" (on), since only "0" counts as off. A missing "lang"
                // gives an empty string, not "en".
                String gotMailNotificationSettings  = settings.optString("mail_notifications_permissions", "0");
                String gotPushNotificationSettings  = settings.optString("push_notifications_permissions", "0");
                String gotLanguage                  = settings.optString("lang");

                if ("null".equals(gotMailNotificationSettings)) gotMailNotificationSettings = "2";
                if ("null".equals(gotPushNotificationSettings)) gotPushNotificationSettings = "2";
                if ("null".equals(gotLanguage))                 gotLanguage                 = "en";

                Preferences.put(ctx, "mailNotifON",           !gotMailNotificationSettings.equals("0"));
                Preferences.put(ctx, "pushNotifON",           !gotPushNotificationSettings.equals("0"));
                // Must be computed before userLanguage is overwritten on the next line.
                Preferences.put(ctx, "userLanguageDiffers",   !gotLanguage.equals(Preferences.getString(ctx, "userLanguage")));
                Preferences.put(ctx, "userLanguage",          gotLanguage);

                // The timezone lookup is asynchronous, so userTimezone may be stored after the
                // listeners and onSuccess below have already run.
                if ("null".equals(settings.optString("timezone"))) {

                    detectTimezone(tz -> {

                        Utils.logData("Timezone arrived: " + tz);
                        Preferences.put(ctx, "userTimezone", tz);

                    });

                } else {
                    Preferences.put(ctx, "userTimezone", settings.optString("timezone"));
                }


                for (ApiProxyEventListener cb : apiProxyEventListeners) {
                    cb.userSettingsArrived(settings);
                }

                if (onSuccess != null) {
                    onSuccess.run();
                }

            } catch (Exception ignored) { }

        }, onError);

    }

    /**
     * Gets the statuses of all the devices of the user
     * @param ctx = Context
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void getAllDeviceStatus(Context ctx, Runnable onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + GET_ALL_DEVICES_STATUS;

        Utils.logData("Asking for all device status...");
        _sendVolleyRequest(url, false, null, true, response -> {

            Utils.logData("All devices status is here!");

            // May be null; listeners then receive null. onSuccess runs before the listeners are
            // notified.
            JSONObject devicesStatus = response.optJSONObject("devices_status");

            if (onSuccess != null) {
                onSuccess.run();
            }
            
            for (ApiProxyEventListener cb : apiProxyEventListeners) {
                cb.statusJsonReceived(devicesStatus);
            }

        }, onError);
    }

    /**
     * Gets the status of a device
     * @param context = Context
     * @param deviceID = ID of the device
     * @param onError = Runnable that will be executed on error
     */
    public static void getDeviceStatus(Context context, String deviceID, Runnable onError) {

        String url = Preferences.getString(context, "userApiUrl") + String.format(Locale.ENGLISH, GET_DEVICE_STATUS, deviceID);

        Utils.logData("Asking for device " + deviceID + "'s status...");
        _sendVolleyRequest(url, false, null, true, response -> {

            try {

                // A missing "device_status" throws, and the catch skips the save and the
                // notifications without calling onError.
                JSONObject deviceStatus = response.getJSONObject("device_status");

                // Copies the top-level "online" flag into the status object, so listeners and
                // setStatus see it together.
                deviceStatus.put("online", response.optBoolean("online"));

                ShellyDevice sd = Preferences.getSavedShellyDevice(context, deviceID, "");

                sd.setStatus(deviceStatus);

                if (deviceStatus.has("flood")) {
                    sd.setSensorValue("flood", deviceStatus.optBoolean("flood"));
                }

                if (deviceStatus.has("rain_sensor") && !sd.hasRainSensor()) {
                    sd.setInRainMode(deviceStatus.optBoolean("rain_sensor"));
                }


                // fall back to the temperature units reported in the status
                if (!sd.hasTemperatureUnitsInSettings() && deviceStatus.has("tmp") && deviceStatus.optJSONObject("tmp").has("units")) {

                    Utils.logData("Device " + deviceID + " has no T units set yet, but the status has: " + deviceStatus.optJSONObject("tmp").optString("units", "C"));
                    sd.setTemperatureUnitsInSettings(deviceStatus.optJSONObject("tmp").optString("units", "C"));

                }

                Preferences.updateShellyDevice(context, sd, false);
                for (ApiProxyEventListener cb : apiProxyEventListeners) {
                    cb.deviceStatusArrived(deviceID, deviceStatus);
                }

            } catch (Exception ignored) {}

        }, onError);

    }

    /**
     * Gets the settings of a device
     * @param context = Context
     * @param deviceID = ID of the device
     * @param onError = Runnable that will be executed on error
     */
    public static void getDeviceSettings(Context context, String deviceID, Runnable onError) {

        Utils.logData("Asking for device " + deviceID + "'s settings...");
        _sendVolleyRequest(Preferences.getString(context, "userApiUrl") + String.format(Locale.ENGLISH, GET_DEVICE_SETTINGS, deviceID), false, null, true, response -> {

            JSONObject deviceSettings = response.optJSONObject("device_settings");

            if (deviceSettings != null) {

                ShellyDevice sd = Preferences.getSavedShellyDevice(context, deviceID, "");

                if (!sd.isDummy()) {

                    // Settings are only replaced when the server reports no pending commands. The
                    // device is still saved and listeners still get the raw settings either way.
                    // Dummy devices are skipped entirely.
                    if (deviceSettings.optInt("_pending_cmds", 0) == 0) {
                        sd.setSettings(deviceSettings);
                    }
                    Preferences.updateShellyDevice(context, sd);

                    for (ApiProxyEventListener cb : apiProxyEventListeners) {
                        cb.deviceSettingsArrived(deviceID, deviceSettings);
                    }

                }

            }

        }, onError);
    }


    /**
     * Gets device's historical data
     */
    public static void getDeviceStatistics(Context context, String measurementType, String deviceID, String dateRangeType) {
        Utils.logData("Asking for device " + deviceID + "'s statistics...");
        // No onError is passed, so failures only surface through processError.
        _sendVolleyRequest(Preferences.getString(context, "userApiUrl") + String.format(Locale.ENGLISH,GET_DEVICE_STATISTICS_PREDEFINED, measurementType, deviceID, dateRangeType), false, null, true, response -> {

            for (ApiProxyEventListener cb : apiProxyEventListeners) {
                cb.deviceStatisticsArrived(deviceID, response);
            }

        }, null);

    }

    public static void getDeviceStatistics(Context context, String measurementType, String deviceID, long dateFrom, long dateTo) {
        Utils.logData("Asking for device " + deviceID + "'s statistics...");
        _sendVolleyRequest(Preferences.getString(context, "userApiUrl") + String.format(Locale.ENGLISH,GET_DEVICE_STATISTICS_CUSTOM, measurementType, deviceID, Utils.formatDate(dateFrom), Utils.formatDate(dateTo)), false, null, true, response -> {

            for (ApiProxyEventListener cb : apiProxyEventListeners) {
                cb.deviceStatisticsArrived(deviceID, response);
            }

        }, null);

    }

    /**
     * Gets the history of a user's account
     */
    public static void getEventLog(Context context, Runnable onError) {

        Utils.logData("Asking for the event log...");
        _sendVolleyRequest(Preferences.getString(context, "userApiUrl") + GET_EVENT_LOG, false, null, true, response -> {

            for (ApiProxyEventListener cb : apiProxyEventListeners) {
                // Listeners receive null when "data" is missing or not an array.
                cb.eventLogArrived(response.optJSONArray("data"));
            }

        }, onError);

    }

    /**
     * Saves a new alarm or edits an existing one
     * @param sceneID = ID of the scene, empty for a new one
     * @param alarmScene = New alarm definition
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void setAlarmSceneForDevice(Context ctx, String sceneID, JSONObject alarmScene, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        // An empty sceneID posts to "/scene/add" without an id; otherwise to "/scene/edit" with
        // the id. sceneID must not be null.
        String url = Preferences.getString(ctx, "userApiUrl") + String.format(Locale.ENGLISH, SAVE_SCENE, sceneID.isEmpty() ? "add" : "edit");

        Map<String, String> params = new HashMap<>();

        if (!sceneID.isEmpty()) {
            params.put("id", sceneID);
        }

        params.put("scene_script", alarmScene.toString());

        Utils.logData("Saving alarm " + params.toString());

        _sendVolleyRequest(url, true, params, true, onSuccess, onError);
    }

    /**
     * Enables or disables an alarm
     * @param ctx = Context
     * @param sceneID = ID of the scene
     * @param enable = To enable or to disable
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void enableAlarmScene(Context ctx, String sceneID, boolean enable, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + ENABLE_SCENE;

        Map<String, String> params = new HashMap<>();

        params.put("id", sceneID);
        params.put("enabled", (enable) ? "1" : "0");

        Utils.logData((enable ? "En" : "Dis") + "abling alarm " + sceneID);

        _sendVolleyRequest(url, true, params, true, onSuccess, onError);
    }

    /**
     * Gets all scenes saved on the account
     * @param ctx = Context
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void getScenes(Context ctx, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + GET_SCENE_LIST;

        Utils.logData("Asking for scenes...");

        _sendVolleyRequest(url, false, null, true, onSuccess, onError);
    }

    /**
     * Deletes a scene
     * @param sceneID = ID of the scene
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void deleteScene(Context ctx, String sceneID, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + String.format(Locale.ENGLISH, DELETE_SCENE, sceneID);

        Utils.logData("Deleting scene: " + sceneID);
        _sendVolleyRequest(url, false, null, true, onSuccess, onError);

    }


    /**
     * Gets the lists of rooms and devices saved on the account
     * @param ctx = Context
     * @param onError = Runnable that will be executed on error
     */
    public static void getInterfaceData(Context ctx, Runnable onError) {

        Utils.logData("Getting interface data. Starting from room list...");

        // Two chained requests: the room list is stored first so device room names can be filled
        // in from it. If "rooms" is absent or not an object, the device list is never requested,
        // and neither userInterfaceDataArrived nor onError is called.
        _sendVolleyRequest(Preferences.getString(ctx, "userApiUrl") + GET_ROOM_LIST, false, null, true, response -> {

            if (response.has("rooms")) {

                JSONObject roomList = response.optJSONObject("rooms");

                if (roomList == null) {
                    Utils.logData("roomList is null!!!");
                    return;
                }

                Preferences.put(ctx, "userRooms", roomList);

                Utils.logData("Saved " + roomList.length() + " room(s). Now loading device list...");

                // for each room, add room name to devices with that room id

                _sendVolleyRequest(Preferences.getString(ctx, "userApiUrl") + GET_DEVICE_LIST, false, null, true, devicesResponse -> {

                    // userInterfaceDataArrived fires even when "devices" is absent, but only after
                    // a valid room list was received.
                    if (devicesResponse.has("devices")) {

                        // per-type resources, indexed by the position of the type in devicesToLookFor
                        String[] deviceUseCasesStrings    = ctx.getResources().getStringArray(R.array.deviceUseCases);
                        String[] devicesToLookForStrings  = ctx.getResources().getStringArray(R.array.devicesToLookFor);
                        TypedArray deviceDashboardLayouts = ctx.getResources().obtainTypedArray(R.array.deviceDashboardLayouts);
                        TypedArray deviceInfoLayouts      = ctx.getResources().obtainTypedArray(R.array.deviceInfoLayouts);
                        TypedArray deviceIcons            = ctx.getResources().obtainTypedArray(R.array.deviceIcons);
                        TypedArray deviceNames            = ctx.getResources().obtainTypedArray(R.array.deviceNames);

                        JSONObject deviceList = devicesResponse.optJSONObject("devices");

                        if (deviceList != null) {

                            List<ShellyDevice> savedDevices = Preferences.getSavedShellyDevices(ctx);

                            // delete devices that no longer exist in device list
                            for (ShellyDevice device : savedDevices) {

                                if (!deviceList.has(device.getId())) {

                                    Utils.logData("Device " + device.getId() + " (" + device.getType() + ") no longer exists in device list. Removing...");
                                    Preferences.removeShellyDevice(ctx, device.getId());

                                }

                            }

                            // Only devices whose type matches devicesToLookFor are saved or
                            // updated. A listed device of any other type is neither stored nor
                            // removed by this pass.
                            Iterator<String> devices = deviceList.keys();

                            while (devices.hasNext()) {

                                JSONObject deviceJson = deviceList.optJSONObject(devices.next());

                                if (deviceJson != null) {

                                    ShellyDevice device = new ShellyDevice(deviceJson);

                                    int deviceNo = 0;

                                    for (String checkType : devicesToLookForStrings) {

                                        if (checkType.equals(device.getType())) {

                                            // Types listed in devicesToLookFor past the end of
                                            // deviceDashboardLayouts are skipped and never saved.
                                            // Example: with 6 types and 5 layouts, the 6th type is
                                            // ignored.
                                            if (deviceNo >= deviceDashboardLayouts.length()) {
                                                // device type is not supported
                                                break;
                                            }

                                            // An already saved device keeps its local state; only
                                            // the room ID and name come from the server. A dummy
                                            // result means nothing is saved yet, so the freshly
                                            // parsed device is used.
                                            ShellyDevice savedDevice = Preferences.getSavedShellyDevice(ctx, device.getId(), device.getType());

                                            if (!savedDevice.isDummy()) {
                                                savedDevice.setRoomID(device.getRoomID());
                                                savedDevice.setName(device.getName());
                                                device = savedDevice;
                                            }

                                            // Room IDs of 0 or below get no room name. roomList is
                                            // keyed by the room ID as a string, e.g. room 3 is
                                            // looked up under "3".
                                            if (device.getRoomID() > 0) {

                                                JSONObject room = roomList.optJSONObject(String.valueOf(device.getRoomID()));

                                                if (room != null) {
                                                    device.setRoomName(room.optString("name"));
                                                }

                                            }

                                            if (deviceJson.has("rain_sensor")) {
                                                device.setInRainMode(deviceJson.optBoolean("rain_sensor"));
                                            }

                                            device.setDashboardViewLayoutID(deviceDashboardLayouts.getResourceId(deviceNo, 0));
                                            device.setDeviceViewLayoutID(deviceInfoLayouts.getResourceId(deviceNo, 0));
                                            device.setDeviceIcon(deviceIcons.getResourceId(deviceNo, 0));
                                            device.setDescription(deviceNames.getString(deviceNo));
                                            device.setUseCase(deviceUseCasesStrings[deviceNo]);

                                            Preferences.updateShellyDevice(ctx, device);

                                            Utils.logData("Device " + device.getId() + " is of type " + device.getType() + ", with layout " + device.getDashboardViewLayoutID());

                                            break;
                                        }
                                        // Incremented only for non-matching types, and the loop
                                        // breaks on a match, so deviceNo always equals the matched
                                        // type's position in devicesToLookFor.
                                        deviceNo++;

                                    }

                                }

                            }

                        }

                        // Recycled only on this branch, which is the only branch that obtains the
                        // arrays, and only after the loop has finished reading them.
                        deviceDashboardLayouts.recycle();
                        deviceInfoLayouts.recycle();
                        deviceIcons.recycle();
                        deviceNames.recycle();

                    }

                    for (ApiProxyEventListener cb : apiProxyEventListeners) {
                        cb.userInterfaceDataArrived();
                    }

                }, onError);

            }

        }, onError);

    }

    /**
     * Sets a device's power source
     * @param ctx = Context
     * @param deviceID = ID of the device
     * @param externalPower = External power supply or battery
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void setPowerSupply(Context ctx, String deviceID, boolean externalPower, Runnable onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + SET_SENSOR_POWER_SUPPLY;

        Map<String, String> params = new HashMap<>();

        params.put("id", deviceID);
        params.put("enabled", externalPower ? "1" : "0");

        _sendVolleyRequest(url, true, params, true, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Sets units on the main unit
     * @param ctx = Context
     * @param unit = Celsius or Fahrenheit
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void setTemperatureUnits(Context ctx, String deviceID, String unit, Runnable onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + SET_SENSOR_TEMPERATURE_UNITS;

        Map<String, String> params = new HashMap<>();

        params.put("id", deviceID);
        params.put("unit", unit);

        _sendVolleyRequest(url, true, params, true, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Sets the temperature threshold (jump) on the main unit
     * @param ctx = Context
     * @param temperatureThreshold = New threshold value
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void setTemperatureThreshold(Context ctx, String deviceID,  float temperatureThreshold, Runnable onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + SET_SENSOR_TEMPERATURE_THRESHOLD;

        Map<String, String> params = new HashMap<>();

        params.put("id", deviceID);
        // String.valueOf always includes a decimal part, e.g. 1f becomes "1.0" and 0.5f becomes
        // "0.5".
        params.put("threshold", String.valueOf(temperatureThreshold));

        Utils.logData("Setting thr_t for " + deviceID + " to " + temperatureThreshold);
        _sendVolleyRequest(url, true, params, true, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Sets the humidity threshold (jump) on the main unit
     * @param ctx = Context
     * @param humidityThreshold = New threshold value
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void setHumidityThreshold(Context ctx, String deviceID, float humidityThreshold, Runnable onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + SET_SENSOR_HUMIDITY_THRESHOLD;

        Map<String, String> params = new HashMap<>();

        params.put("id", deviceID);
        params.put("threshold", String.valueOf(humidityThreshold));

        lastApiResponse = "";

        Utils.logData("Setting thr_h for " + deviceID + " to " + humidityThreshold);

        _sendVolleyRequest(url, true, params, true, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Sets the temperature and humidity offsets on the main unit
     * @param ctx = Context
     * @param tOffset = New temperature offset
     * @param hOffset = New humidity offset
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void setTAndHOffsets(Context ctx, String deviceID, float tOffset, float hOffset, Runnable onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + SET_SENSOR_OFFSETS;

        Map<String, String> params = new HashMap<>();

        params.put("id", deviceID);
        // One decimal place, with Locale.ENGLISH so the decimal separator is always a point.
        // Example: 2.46f becomes "2.5"; a German locale would give "2,5".
        params.put("tmp", String.format(Locale.ENGLISH, "%.01f", tOffset));
        params.put("hum", String.format(Locale.ENGLISH, "%.01f", hOffset));

        Utils.logData("Saving T (" + tOffset + ") and H (" + hOffset + ") offsets to " + url);

        _sendVolleyRequest(url, true, params, true, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Turns rainfall sensor on/off
     * @param ctx = Context
     * @param turnOn = To turn on or off
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void setRainMode(Context ctx, String deviceID, boolean turnOn, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + SET_SENSOR_RAIN_MODE;

        Map<String, String> params = new HashMap<>();

        params.put("id", deviceID);
        params.put("rain_mode", (turnOn) ? "1" : "0");

        _sendVolleyRequest(url, true, params, true, onSuccess, onError);
    }

    /**
     * Turns push notifications on/off
     * @param ctx = Context
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void setUserPushNotifications(Context ctx, Runnable onSuccess, Runnable onError) {

        Map<String, String> params = new HashMap<>();
        // Sends the stored flag, so the caller must store "pushNotifON" before calling.
        params.put("permissions", (Preferences.getBoolean(ctx, "pushNotifON", false) ? "1" : "0"));

        Utils.logData("Set push notifications: " + params.get("permissions"));

        _sendVolleyRequest(Preferences.getString(ctx, "userApiUrl") + SET_PUSH_NOTIFICATIONS_PERMISSIONS, true, params, true, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Turns email notifications on/off
     * @param ctx = Context
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void setUserMailNotifications(Context ctx, Runnable onSuccess, Runnable onError) {

        Map<String, String> params = new HashMap<>();
        // Sends the stored flag, so the caller must store "mailNotifON" before calling.
        params.put("permissions", (Preferences.getBoolean(ctx, "mailNotifON", false) ? "1" : "0"));

        Utils.logData("Set mail notifications: " + params.get("permissions"));

        _sendVolleyRequest(Preferences.getString(ctx, "userApiUrl") + SET_MAIL_NOTIFICATIONS_PERMISSIONS, true, params, true, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Sets the user's language
     * @param ctx = Context
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void setUserLanguage(Context ctx, String lang, Runnable onSuccess, Runnable onError) {

        _sendVolleyRequest(Preferences.getString(ctx, "userApiUrl") + String.format(Locale.ENGLISH, SET_USER_LANGUAGE, lang), false, null, true, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Creates a room without checking if exists one with this name
     * @param ctx = Context
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void createRoom(Context ctx, String roomName, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + SAVE_ROOM_DATA;

        try {

            JSONObject room = new JSONObject();

            room.put("name", roomName);
            // Fixed defaults for a new room. No "id" is sent, unlike saveRoomData.
            room.put("image", "assets/predefined_images/room/room2.png");
            room.put("position", 0);
            room.put("main_sensor", false);
            room.put("overview_style", "expanded");
            room.put("floor", 1);

            Map<String, String> params = new HashMap<>();

            params.put("data", room.toString());


            _sendVolleyRequest(url, true, params, true, onSuccess, onError);

        } catch (Exception ignored) { }

    }

    /**
     * Saves data on a room
     * @param ctx = Context
     * @param roomID = ID of the room
     * @param room = Room
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void saveRoomData(Context ctx, int roomID, ShellyRoom room, Runnable onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + SAVE_ROOM_DATA;

        Map<String, String> params = new HashMap<>();

        params.put("id", String.valueOf(roomID));
        params.put("data", room.getParamsToSave());

        Utils.logData("Room (" + params.get("id") + ") to save params: " + params.get("data"));

        _sendVolleyRequest(url, true, params, true, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Checks if a device is available to join the cloud
     * @param ctx = Context
     * @param deviceId = ID of the device (MAC)
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void isNBDeviceAvailable(Context ctx, String deviceId, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + String.format(Locale.ENGLISH, IS_NB_DEVICE_AVAILABLE, deviceId);

        Utils.logData("Checking device availability: " + url);

        _sendVolleyRequest(url, false, null, true, onSuccess, onError);
    }

    /**
     * Adds a device
     * @param ctx = Context
     * @param deviceId = ID of the device (MAC)
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void addNBDevice(Context ctx, String deviceId, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + String.format(Locale.ENGLISH, ADD_NB_DEVICE, deviceId);

        _sendVolleyRequest(url, false, null, true, onSuccess, onError);
    }

    /**
     * Saves a new value for a device parameter
     * @param ctx = Context
     * @param deviceID = ID of the device
     * @param parameter = Name of the identifier of the parameter
     * @param value = New value
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void updateDeviceParameter(Context ctx, String deviceID, String parameter, int value, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + BULK_UPDATE_DEVICE_INTERFACE_DATA;

        try {

            JSONObject newParameter = new JSONObject();
            JSONObject device       = new JSONObject();

            newParameter.put("id", deviceID);
            // Produces devices_data keyed by device ID. Example: "d1", "name", 5 gives
            // {"d1":{"id":"d1","name":5}}. A parameter named "id" would overwrite the ID.
            newParameter.put(parameter, value);

            device.put(deviceID, newParameter);

            Map<String, String> params = new HashMap<>();

            params.put("devices_data", device.toString());

            Utils.logData("Posting device params: " + params.toString());

            _sendVolleyRequest(url, true, params, true, onSuccess, onError);

        } catch (Exception ignored) { }

    }

    /**
     * Saves a new value for a device parameter
     * @param ctx = Context
     * @param deviceID = ID of the device
     * @param parameter = Name of the identifier of the parameter
     * @param value = New value
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void updateDeviceParameter(Context ctx, String deviceID, String parameter, String value, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + BULK_UPDATE_DEVICE_INTERFACE_DATA;

        try {

            JSONObject newParameter = new JSONObject();
            JSONObject device       = new JSONObject();

            newParameter.put("id", deviceID);
            newParameter.put(parameter, value);

            device.put(deviceID, newParameter);

            Map<String, String> params = new HashMap<>();

            params.put("devices_data", device.toString());

            Utils.logData("Posting device params: " + params.toString());

            _sendVolleyRequest(url, true, params, true, onSuccess, onError);

        } catch (Exception ignored) { }

    }

    /**
     * Saves new values for device parameters
     * @param ctx = Context
     * @param deviceID = ID of the device
     * @param parameters = Name of the identifiers of the parameter
     * @param values = New values
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void saveNewDeviceParameter(Context ctx, String deviceID, String[] parameters, String[] values, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + BULK_ADD_DEVICE_INTERFACE_DATA;

        try {

            JSONObject newParameter = new JSONObject();
            JSONObject device = new JSONObject();

            newParameter.put("id", deviceID);

            // values must have at least as many entries as parameters; extra values are ignored. A
            // repeated parameter name keeps the last value.
            for (int i = 0; i < parameters.length; i++) {
                newParameter.put(parameters[i], values[i]);
            }

            device.put(deviceID, newParameter);

            Map<String, String> params = new HashMap<>();

            params.put("devices_data", device.toString());

            Utils.logData("Posting device params: " + params.toString());

            _sendVolleyRequest(url, true, params, true, onSuccess, onError);

        } catch (Exception ignored) { }

    }

    /**
     * Deletes a device
     * @param ctx = Context
     * @param deviceID = ID of the device
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void deleteDevice(Context ctx, String deviceID, Runnable onSuccess, Runnable onError) {

        String url = Preferences.getString(ctx, "userApiUrl") + String.format(DELETE_DEVICE, deviceID);

        Utils.logData("Deleting device from " + url);
        // Two steps: the device is deleted first, then its interface data is deleted in bulk.
        // onSuccess runs only after both succeed, and onError runs if either fails.
        _sendVolleyRequest(url, false, null, true, response -> {

            String bulkDeleteUrl = Preferences.getString(ctx, "userApiUrl") + BULK_DELETE_DEVICE_INTERFACE_DATA;

            Map<String, String> params = new HashMap<>();
            // A JSON array with one ID. Example: "d1" becomes ["d1"].
            params.put("ids", "[\"" + deviceID + "\"]");

            _sendVolleyRequest(bulkDeleteUrl, true, params, true, bulkDeleteResponse -> {

                if (onSuccess != null) {
                    onSuccess.run();
                }

            }, onError);

        }, onError);
    }

    /**
     * Deletes a room
     * @param roomID = ID of the room
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void deleteRoom(String roomID, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        // Uses mContext rather than a passed context, so init must have run first.
        String url = Preferences.getString(mContext, "userApiUrl") + String.format(DELETE_ROOM, roomID);

        _sendVolleyRequest(url, false, null, true, onSuccess, onError);
    }

    /**
     * Sends an email for password reset
     * @param username = Username of the account to reset
     * @param onSuccess = Runnable that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void resetPassword(String username, Runnable onSuccess, Runnable onError) {

        // The e-mail is URL-encoded before it goes into the query string. This request and its URL
        // do not depend on userApiUrl.
        _sendVolleyRequest(String.format(Locale.ENGLISH, RESET_PASSWORD_BY_EMAIL, Utils.urlEncode(username)), false, null, false, response -> {

            if (onSuccess != null) {
                onSuccess.run();
            }

        }, onError);

    }

    /**
     * Detects and returns the timezone
     */
    public static void detectTimezone(Response.Listener<String> callback) {

        // The callback receives "" when "time_zone" is absent. Failures never reach the callback.
        _sendVolleyRequest(TIMEZONE_AUTODETECT, false, null, false, response -> callback.onResponse(response.optString("time_zone")), null);

    }


    /**
     * Log out the logged in user
     */
    public static void logOut() {

        // Fire-and-forget: the result and any failure are only handled by processError.
        _sendVolleyRequest(LOG_OUT, false, null, true, null, null);

    }

    /**
     * Log in a user (from login form)
     * @param username = Username as typed on login form
     * @param password = Password as typed on login form
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     */
    public static void logIn(String username, String password, Response.Listener<JSONObject> onSuccess, Runnable onError) {

        logIn(username, password, onSuccess, onError, false);

    }

    /**
     * Log in a user (from login form or from saved credentials)
     * @param username = Username as typed on login form
     * @param password = Password as typed on login form
     * @param onSuccess = Function that will be executed, if data gets received
     * @param onError = Runnable that will be executed on error
     * @param isAlreadyEncrypted = Already encrypted password flag
     */
    public static void logIn(String username, String password, Response.Listener<JSONObject> onSuccess, Runnable onError, boolean isAlreadyEncrypted) {

        // The password is hashed with Utils.sha1 unless isAlreadyEncrypted is set. The hashed form
        // is what gets saved, so a later login from saved credentials must pass true to avoid
        // hashing twice.
        _sendVolleyRequest(String.format(Locale.ENGLISH, LOG_IN, Utils.urlEncode(username), isAlreadyEncrypted ? password : Utils.sha1(password)), false, null, false, response -> {

            String gotToken     = response.optString("token");

            Preferences.put(mContext, "username",     username);
            Preferences.put(mContext, "password",     (!isAlreadyEncrypted) ? Utils.sha1(password) : password);
            Preferences.put(mContext, "authToken",    gotToken);
            Preferences.put(mContext, "tokenType",    "Bearer");
            // Stores the base URL for every relative endpoint in this class.
            Preferences.put(mContext, "userApiUrl",   response.optString("user_api_url"));

            Preferences.put(mContext, "username", username);

            Utils.setAccessToken(gotToken);
            Utils.setAccessTokenType("Bearer");

            // Called without a null check, so onSuccess must not be null here.
            onSuccess.onResponse(response);

        }, onError);

    }

    /**
     * Checks if user token has expired or not
     * @param ctx = Context
     * @return bool = Expired flag
     */
    public static boolean hasTokenExpired(Context ctx) {

        // "tokenExpires" holds epoch milliseconds as a string. A missing value becomes "0" and
        // counts as expired; a non-numeric value throws NumberFormatException. The Calendar only
        // round-trips the number, so the result is simply expiry < now.
        long gotTokenExpTime = Long.parseLong(Preferences.getString(ctx, "tokenExpires", "0"));
        Calendar cal         = Calendar.getInstance();

        Utils.logData("Time is now " + cal.getTimeInMillis());
        cal.setTimeInMillis(gotTokenExpTime);
        Utils.logData("Token expir " + cal.getTimeInMillis());

        return (cal.getTimeInMillis() < System.currentTimeMillis());

    }

    /**
     * Error parser
     * @param error = Volley error
     */
    private static void processError(VolleyError error) {

        // A response body is parsed as JSON with an "errors" object. If the body is not JSON, the
        // exception is swallowed and no message is shown. Without a body, the Volley message
        // itself is used.
        if (error.networkResponse != null) {

            String jsonError = new String(error.networkResponse.data);

            try {
                Utils.logData("Volley Error: " + jsonError);
                parseJsonErrors(new JSONObject(jsonError).optJSONObject("errors"));
            } catch (Exception ignored) { }

        } else if (error.getMessage() != null) {

            lastApiResponse = error.getMessage();

            // Only "NO_INTERNET" is replaced by a localized text; any other message is shown as it
            // came.
            switch (lastApiResponse) {
                case "NO_INTERNET":
                    lastApiResponse = mContext.getString(R.string.error_No_internet);
                    break;
            }

            if (lastApiResponse.length() > 0) {
                Utils.showAlertDialog(mContext, mContext.getString(R.string.label_Error), lastApiResponse, () -> {}, null);
            }

        }

    }

    /**
     * Fills codes with messages and shows notifications
     */
    private static void parseJsonErrors(JSONObject errors) {

        // Decides what the user sees for a JSON error body. Codes listed in ignoreErrorKeys are
        // counted but never shown. If only ignored codes arrive, lastApiResponse ends up empty and
        // no dialog appears. Example: {"no_data":"x"} gives total 1, ignored 1, so nothing is
        // shown. If a counted code carries an empty text, the generic parse-failure message is
        // used instead. Example: {"bad":""} gives total 1, ignored 0, so the generic message is
        // shown.
        int totalErrors   = 0;
        int ignoredErrors = 0;

        StringBuilder factualErrors = new StringBuilder();

        if (errors != null) {

            Utils.logData("Errors in JSON: " + errors.toString());

            Iterator<String> codes = errors.keys();

            totalErrors = errors.length();

            while (codes.hasNext()) {

                String code = codes.next();

                if (!Arrays.asList(ignoreErrorKeys).contains(code)) {

                    factualErrors.append(errors.optString(code)).append("\n");

                } else {

                    ignoredErrors++;
                    Utils.logData("Ignoring error '" + code + "' (" + ignoredErrors + ":" + totalErrors + ")");

                }

            }

            lastApiResponse = factualErrors.toString().trim();

        }

        // Reached with an empty text only when every counted error had an empty message. When
        // errors is null, both counters stay 0 and lastApiResponse keeps the value it had, which
        // is empty right after a request starts.
        if ((lastApiResponse.length() == 0) && (totalErrors > ignoredErrors)) {
            lastApiResponse = mContext.getString(R.string.error_Failed_to_parse_data);
        }

        // Any message containing "expired", in any letter case, goes to the listeners as
        // tokenExpired instead of a dialog, so no error dialog is shown in that case. This
        // includes text built from several error codes.
        if (lastApiResponse.toLowerCase().contains("expired")) {

            for (ApiProxyEventListener cb : apiProxyEventListeners) {
                cb.tokenExpired();
            }

        } else {

            if (lastApiResponse.length() > 0) {
                Utils.showAlertDialog(mContext, mContext.getString(R.string.label_Error), lastApiResponse, () -> {}, null);
            }

        }

    }


    /**
     * Duplicates are not filtered; a listener added twice is called twice per event.
     */
    public static void addApiProxyEventListener(ApiProxyEventListener eventListener) {
        apiProxyEventListeners.add(eventListener);
    }

    public static void removeApiProxyEventListener(ApiProxyEventListener eventListener) {
        apiProxyEventListeners.remove(eventListener);
    }


}
