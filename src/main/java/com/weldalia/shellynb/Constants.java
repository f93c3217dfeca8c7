/*
 * Holds the string keys, command names, endpoint values and numeric limits that the rest of the
 * app reads by name. Nothing here changes at run time. The FCM classes read and write several of
 * these preference keys through Preferences, among them the FCM token, the UUID and the username.
 * CMD_NOTIFICATION_ARRIVED is one of the command names; FCMService sends it to MainActivity
 * through Utils.tellMainActivityTo.
 */
package com.weldalia.shellynb;

public class Constants {
    /**
     * registerFCM reads the USERNAME key and skips registration when its stored value is blank. It
     * is a different key from PREF_KEY_USERNAME below, because the two strings differ in case.
     */
    public static final String AUTH_KEY = "authKey";
    public static final String USERNAME = "username";
    public static final String TOKEN = "authToken";
    public static final String TOKEN_TYPE = "tokenType";
    public static final String TOKEN_USER = "tokenUser";
    public static final String TOKEN_EXPIRES = "tokenExpires";
    public static final String TOKEN_REQUESTING = "tokenRequesting";
    public static final String TOKEN_REQUESTED = "tokenRequested";
    public static final String TOKEN_EXPIRED = "tokenExpired";
    public static final String PASSWORD = "password";
    /**
     * These command names are passed as the command argument of Utils.tellMainActivityTo.
     * FCMService sends CMD_NOTIFICATION_ARRIVED only while MainActivity.isRunning is set.
     */
    public static final String CMD_LOGGED_OUT = "loggedOut";
    public static final String CMD_SWITCH_PAGE = "switchPage";
    public static final String CMD_SHOW_DEVICE_INFO = "showDeviceInfo";
    public static final String CMD_SHOW_DEVICE_SETTINGS = "showDeviceSettings";
    public static final String CMD_NOTIFICATION_ARRIVED = "notificationArrived";

    public static final String API_BASE_URL = "https://api.vendor.example";
    public final static String OAUTH_CLIENT_ID = "YOUR_OAUTH_CLIENT_ID";

    public final static String REFRESH_TOKEN = "refreshToken";

    public final static String PREF_KEY_LANGUAGE = "userLanguage";
    public final static String PREF_KEY_LANGUAGE_DIFFERS = "userLanguageDiffers";
    /**
     * The value stored under this key is sent as device_id both when registering and when
     * unregistering with the notification server, so both calls must read this same key.
     */
    public final static String PREF_KEY_UUID = "UUID";
    public static final String PREF_KEY_DEVICES = "userDevices";
    public static final String PREF_KEY_ROOMS = "userRooms";
    public static final String PREF_KEY_SELECTED_ROOM = "selectedRoom";
    public static final String PREF_KEY_PUSH_NOTIF_ENABLED = "pushNotifON";
    public static final String PREF_KEY_MAIL_NOTIF_ENABLED = "mailNotifON";
    public static final String PREF_KEY_USERNAME = "userName";
    public final static String PREF_KEY_TIMEZONE = "userTimezone";
    public final static String PREF_KEY_TEMP_F = "useFahrenheit";
    public static final String PREF_KEY_HIDE_EMPTY_ROOMS = "hideEmptyRooms";
    public static final String PREF_KEY_LAST_CUSTOM_DATE_FROM = "lcdF";
    public static final String PREF_KEY_LAST_CUSTOM_DATE_TO = "lcdT";
    /**
     * FCMService.getToken writes this key when the token fetch succeeds, and registerFCM reads it
     * straight afterwards to send as register_id.
     */
    public final static String PREF_KEY_FCM_TOKEN = "FCMToken";
    public final static String USER_LOCK_PIN = "userLockPin";

    public static final String DEFAULT_LANGUAGE = "en";

    /**
     * These request codes have to stay distinct (1001, 1002 and 1003) so that a returned result
     * can be matched to the flow that started it.
     */
    public final static int REQUEST_LOG_IN = 1001;
    public final static int REQUEST_REGISTER = 1002;
    public final static int REQUEST_BARCODE = 1003;

    public static final String DEVICE_SETTINGS = "device_settings";
    public static final String SENSOR_FLOOD = "flood";
    public static final String SENSOR_MOTION = "motion";
    public static final String SENSOR_TEMPERATURE = "temperature";
    public static final String SENSOR_HUMIDITY = "humidity";
    public static final String SENSOR_TEMPERATURE_THRESHOLD = "temperature_threshold";
    public static final String SENSOR_HUMIDITY_THRESHOLD = "humidity_threshold";
    public static final String SENSOR_TEMPERATURE_OFFSET = "temperature_offset";
    public static final String SENSOR_HUMIDITY_OFFSET = "humidity_offset";
    public static final String SENSOR_TEMPERATURE_UNIT = "temperature_unit";
    public static final String SENSOR_LUX = "lux";
    public static final String SENSOR_BATTERY = "battery";
    public static final String SENSOR_RAIN_SENSOR = "rain_sensor";
    public static final float ABSOLUTE_ZERO = -274; //in C

    public static final String DEVICE_STATUS = "device_status";
    public static final String EXTERNAL_POWER = "external_power";
    public final static String SLEEPING = "_sleeping";
    public static final String ONLINE = "online";

    public static final String ROOM_ID = "room_id";
    public static final String SENSORS = "sensors";

    public static final String USER_NOTIFICATION_URLS = "userNotificationUrls";
    public static final String USER_API_URL = "userApiUrl";

    /**
     * ALARM_PARAM_ENABLE and ALARM_PARAM_VALIDITY_DURATION hold double quotes inside the string
     * itself, unlike the other alarm parameters, so callers get the quoted form as it stands.
     */
    public static final String ALARM_PARAM_ENABLE = "\"_alarm_enable_\"";
    public static final String ALARM_PARAM_ROOM_ID = "_room_id_";
    public static final String ALARM_PARAM_ROOM_NAME = "_room_name_";
    public static final String ALARM_PARAM_DEVICE_ID = "_device_id_";
    public static final String ALARM_PARAM_DEVICE_ID_INT = "_device_int_id_";
    public static final String ALARM_PARAM_NB_DEVICE_ID = "_nb_app_device_id"; //unique id for the device with this app
    public static final String ALARM_PARAM_NAME = "_alarm_name_";
    public static final String ALARM_PARAM_MESSAGE = "_alarm_message_";
    public static final String ALARM_PARAM_VALIDITY_START = "_val_s_";
    public static final String ALARM_PARAM_VALIDITY_DURATION = "\"_val_u_\"";
    public static final String ALARM_PARAM_VALIDITY_DAYS = "_val_d_";
    public static final String ALARM_PARAM_VALIDITY_KEY = "indailyint";
    public static final String ALARM_PARAM_SCENE_SCRIPTS = "scene_scripts";
    public static final String ALARM_PARAM_TMP_L = "_tmp_l_";
    public static final String ALARM_PARAM_TMP_H = "_tmp_h_";
    public static final String ALARM_PARAM_HUM_L = "_hum_l_";
    public static final String ALARM_PARAM_HUM_H = "_hum_h_";
    public static final int BATTERY_WARNING_LOW_LEVEL = 20; // in %

    public static final int REFRESH_TIMEOUT = 10 * 1000; // in milliseconds
    public static final int WAIT_BEFORE_SET_REFRESHING = 5000; // in milliseconds
    public static final int VOLLEY_CONNECT_RETRY_LIMIT = 5;
    public static final int VOLLEY_CONNECT_TIMEOUT = 5 * 1000; // in milliseconds
    public static final String PENDING_CMDS = "_pending_cmds";
}
