/*
 * Models one threshold alarm rule: lower and upper limits for temperature and humidity, a message,
 * room, device, an enabled flag and a daily validity window made of weekdays, a start time and a
 * duration in minutes. The JSON constructor reads a rule object, taking name and room from _meta,
 * the message from the first do entry, and the limits from an or list. That list sits either
 * directly under if, or as the second element of an if.and list whose first element holds the
 * indailyint window. toJson works the other way by filling placeholder tokens in a caller-supplied
 * template and then dropping threshold entries that are not above Constants.ABSOLUTE_ZERO. The
 * same constant marks an unset limit throughout, so the has and ToDisplay methods treat any value
 * at or below it as absent.
 */
package com.weldalia.shellynb.items;

import android.text.TextUtils;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShellyAlarm {
    private float minHumidity;
    private float maxHumidity;
    private float minTemperature;
    private float maxTemperature;

    private String messageText;
    private String roomName;
    private String alarmID;
    private String alarmName;
    private String deviceID;

    private String validityStart;
    /**
     * Starts as a fixed-size list of all seven days; setDaysEnabled replaces it with a resizable
     * copy.
     */
    private List<String> daysEnabled;

    private int roomID;
    /**
     * Minutes from validityStart; the default 24 * 60 = 1440 covers a whole day.
     */
    private int validityDuration;
    private boolean enabled;


    public ShellyAlarm() {
        this.minHumidity = Constants.ABSOLUTE_ZERO;
        this.maxHumidity = Constants.ABSOLUTE_ZERO;
        this.minTemperature = Constants.ABSOLUTE_ZERO;
        this.maxTemperature = Constants.ABSOLUTE_ZERO;
        this.messageText = "";
        this.roomName = "";
        this.alarmID = "";
        this.alarmName = "";
        this.deviceID = "";
        // Kept in "HH:mm" form because getValidityEnd splits it on the colon and parses both
        // halves as integers.
        this.validityStart = "00:00";
        this.daysEnabled = Arrays.asList("1","2","3","4","5","6","7");
        this.roomID = 0;
        this.validityDuration = 24 * 60;
        this.enabled = false;
    }


    public ShellyAlarm(JSONObject js){
        // Runs the default constructor first, so any field the JSON does not set keeps its
        // default.
        this();

        // Rule without schedule: thresholds directly under "or"
        JSONArray ors = js.optJSONObject("if").optJSONArray("or");

        // Scheduled rule: "and" holds the daily interval first, then the "or" of thresholds
        JSONArray ands = js.optJSONObject("if").optJSONArray("and");
        // An unscheduled rule keeps this whole-week, whole-day window: days 1 to 7, start 00:00,
        // duration 1440.
        JSONObject dailyRulesJs = defaultValidity();

        JSONObject _meta = js.optJSONObject("_meta");
        // The js object must contain "if", "do" and "_meta"; only the first action in "do" is
        // read.
        JSONObject _do = js.optJSONArray("do").optJSONObject(0);

        this.setEnabled( js.optBoolean("_enabled"));
        this.setAlarmID( js.optString("_id"));
        this.setMessageText( _do.optString("msg"));

        this.setAlarmName( _meta.optString("name"));
        this.setRoomID ( _meta.optInt("room"));
        this.setRoomName( _meta.optString("roomn"));

        this.setDeviceID( _meta.optString("_nb_app"));

        if(ands != null) {

            Utils.logData("ANDS: " + ands.toString());

            // If the first and element has no indailyint object this becomes null, and the window
            // skips parsing and keeps the defaults from this().
            dailyRulesJs = ands.optJSONObject(0).optJSONObject("indailyint");
            ors = ands.optJSONObject(1).optJSONArray("or");

        }

        if (dailyRulesJs != null) {

            // "dows" is space separated with a trailing space, so it is trimmed before splitting:
            // "1 3 5 " becomes ["1","3","5"].
            this.setDaysEnabled(dailyRulesJs.optString("dows", "1 2 3 4 5 6 7 ").trim().split(" "));
            this.setValidityStart(dailyRulesJs.optString("startat", "00:00"));
            this.setValidityDuration(dailyRulesJs.optInt("dur", 1440));

        }

        Utils.logData("ORS: "+ors.toString());

        // Each or entry wraps an and list whose first element carries the reading reference, the
        // operator and the threshold value.
        for(int i = 0; i<ors.length(); i++){
            JSONObject and = ors.optJSONObject(i).optJSONArray("and").optJSONObject(0);
            // Only the third colon-separated part is checked: "tmp" selects temperature, and any
            // other value is taken as humidity.
            String [] rrAr = and.optString("rr").split(":");
            String op = and.optString("thsop");
            float val = (float) and.optDouble("thsval");
            // "gt" sets an upper limit and "lt" a lower one; other operators are ignored, and a
            // later entry of the same kind overwrites an earlier one.
            switch (op){
                case "gt":
                    if ("tmp".equals(rrAr[2])) {
                        this.setMaxTemperature(val);
                    }else{
                        this.setMaxHumidity(val);
                    }
                    break;

                case "lt":
                    if ("tmp".equals(rrAr[2])) {
                        this.setMinTemperature(val);
                    }else{
                        this.setMinHumidity(val);
                    }
                    break;
            }
        }
    }

    /**
     * Parses a fixed literal; if parsing fails, the empty object created first is returned
     * instead.
     */
    public JSONObject defaultValidity(){
        JSONObject out = new JSONObject();
        try {
            out = new JSONObject("{\"dows\":\"1 2 3 4 5 6 7 \",\"startat\":\"00:00\",\"dur\":1440}");
        } catch (Exception e){}
        return out;
    }

    // Escapes text for use inside a JSON string literal of the template
    private static String escapeJson(String text) {
        // JSONObject.quote escapes the text and wraps it in quotes; stripping the outer pair
        // leaves escaped text to sit inside the template's own quotes, so a"b becomes a\"b.
        String quoted = JSONObject.quote(text);
        return quoted.substring(1, quoted.length() - 1);
    }

    public JSONObject toJson(String template) {
        JSONObject out = new JSONObject();
        // Temperatures are rounded to whole numbers (21.6 gives 22) while humidity keeps its float
        // text (45.5). The enable and duration tokens include their quotes, so they become a bare
        // JSON boolean and number. The device ID must be hex and is also written in decimal, so
        // "1a" gives 26; an empty or non-hex ID throws NumberFormatException here, outside the
        // try.
        String filledTemplate = template.replace("_tmp_l_", String.valueOf(Math.round( this.getMinTemperature())))
                .replace("_tmp_h_", String.valueOf(Math.round(this.getMaxTemperature())))
                .replace("_hum_l_", String.valueOf(this.getMinHumidity()))
                .replace("_hum_h_", String.valueOf(this.getMaxHumidity()))
                .replace("_alarm_message_", escapeJson(this.getMessageText()))
                .replace("_room_id_", String.valueOf(this.getRoomID()))
                .replace("_room_name_", escapeJson(this.getRoomName()))
                .replace("\"_alarm_enable_\"", this.isEnabled() ? "true":"false")
                .replace("_alarm_name_", escapeJson(this.getAlarmName()))
                .replace("_val_d_", this.getDaysEnabled())
                .replace("\"_val_u_\"", String.valueOf(this.getValidityDuration()))
                .replace("_val_s_", this.getValidityStart())
                .replaceAll("_device_int_id_", String.valueOf(Long.parseLong(this.getDeviceID(), 16)))
                .replace("_device_id_", this.getDeviceID());


        try {
            out = new JSONObject(filledTemplate);
            // The template must have the scheduled shape, with the thresholds in the or list of
            // the second if.and element.
            JSONArray ors = out.optJSONObject("if").optJSONArray("and").optJSONObject(1).optJSONArray("or");
            JSONArray result = new JSONArray();
            for(int i=0;i<ors.length(); i++){
                // Unset limits still hold the constant and are dropped, so setting only a maximum
                // temperature keeps one entry. A missing thsval reads as NaN, fails the comparison
                // and is dropped as well.
                if(ors.optJSONObject(i).optJSONArray("and").optJSONObject(0).optDouble("thsval") > Constants.ABSOLUTE_ZERO){
                    result.put(ors.optJSONObject(i));
                }
            }
            out.optJSONObject("if").optJSONArray("and").optJSONObject(1).put("or", result);

            // The ID is added only for an alarm that already has one, so a new alarm is written
            // without _id.
            if(this.getAlarmID().length() > 0){
                out.put("_id", this.getAlarmID());
            }
        } catch (Exception e){}

        // If the template fails to parse, the empty object from the start is returned; if a later
        // step fails, the parsed object is returned with only the edits made so far.
        return out;
    }

    public float getMinHumidity() {
        return minHumidity;
    }
    /**
     * Returns "--" for an unset limit; Locale.ENGLISH keeps a decimal point, so "%.1f" with 45.5
     * gives "45.5".
     */
    public String getMinHumidityToDisplay(String format) {
        if(minHumidity > Constants.ABSOLUTE_ZERO){
            return String.format(Locale.ENGLISH,format, minHumidity);
        } else {
            return "--";
        }
    }
    public ShellyAlarm setMinHumidity(float minHumidity) {
        this.minHumidity = minHumidity;
        return this;
    }

    public float getMaxHumidity() {
        return maxHumidity;
    }

    public String getMaxHumidityToDisplay(String format) {
        if(maxHumidity > Constants.ABSOLUTE_ZERO){
            return String.format(Locale.ENGLISH, format, maxHumidity);
        } else {
            return "--";
        }
    }

    public ShellyAlarm setMaxHumidity(float maxHumidity) {
        this.maxHumidity = maxHumidity;
        return this;
    }

    public float getMinTemperature() {
        return minTemperature;
    }

    public String getMinTemperatureToDisplay(String format) {
        if(minTemperature > Constants.ABSOLUTE_ZERO){
            return String.format(Locale.ENGLISH, format,minTemperature);
        } else {
            return "--";
        }
    }

    public ShellyAlarm setMinTemperature(float minTemperature) {
        this.minTemperature = minTemperature;
        return this;
    }

    public float getMaxTemperature() {
        return maxTemperature;
    }

    public String getMaxTemperatureToDisplay(String format) {
        if(maxTemperature > Constants.ABSOLUTE_ZERO){
            return String.format(format, maxTemperature);
        } else {
            return "--";
        }
    }

    /**
     * Each of these four checks uses the same above-the-constant test as the display methods.
     */
    public boolean hasMaxTemperature(){
        return maxTemperature > Constants.ABSOLUTE_ZERO;
    }

    public boolean hasMinTemperature(){
        return minTemperature > Constants.ABSOLUTE_ZERO;
    }
    public boolean hasMaxHumidity(){
        return maxHumidity > Constants.ABSOLUTE_ZERO;
    }
    public boolean hasMinHumidity(){
        return minHumidity > Constants.ABSOLUTE_ZERO;
    }

    public ShellyAlarm setMaxTemperature(float maxTemperature) {
        this.maxTemperature = maxTemperature;
        return this;
    }

    public String getMessageText() {
        return messageText;
    }

    public ShellyAlarm setMessageText(String messageText) {
        this.messageText = messageText;
        return this;
    }

    public String getRoomName() {
        return roomName;
    }

    public ShellyAlarm setRoomName(String roomName) {
        this.roomName = roomName;
        return this;
    }

    public String getAlarmID() {
        return alarmID;
    }

    public ShellyAlarm setAlarmID(String alarmID) {
        this.alarmID = alarmID;
        return this;
    }

    public int getRoomID() {
        return roomID;
    }

    public ShellyAlarm setRoomID(int roomID) {
        this.roomID = roomID;
        return this;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public ShellyAlarm setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public String getAlarmName() {
        return alarmName;
    }

    public ShellyAlarm setAlarmName(String alarmName) {
        this.alarmName = alarmName;
        return this;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public ShellyAlarm setDeviceID(String deviceID) {
        this.deviceID = deviceID;
        return this;
    }

    /**
     * Joined with single spaces and no trailing space, so the default gives "1 2 3 4 5 6 7".
     */
    public String getDaysEnabled() {
        return TextUtils.join(" ", daysEnabled.toArray(new String[0]));
    }

    public ShellyAlarm setDaysEnabled(String [] daysEnabled) {
        // Copies the array into an ArrayList, so the stored list is resizable and later changes to
        // the caller's array do not affect it.
        this.daysEnabled = new ArrayList<String>(Arrays.asList(daysEnabled));
        Utils.logData("daysEnabled is now " + Arrays.toString(daysEnabled));

        return this;
    }

    public String getValidityStart() {
        return validityStart;
    }

    /**
     * Adds the duration to today's start time and formats the result as HH:mm: "08:00" plus 90
     * gives "09:30", and "23:00" plus 120 wraps to "01:00". A duration of 0 or at least 1440
     * counts as a whole day and adds 1439 minutes, so "00:00" ends at "23:59".
     */
    public String getValidityEnd(){
        String[] startParts = this.getValidityStart().split(":");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startParts[0]));
        cal.set(Calendar.MINUTE, Integer.parseInt(startParts[1]));
        cal.set(Calendar.SECOND, 0);
        cal.add(Calendar.MINUTE,(this.getValidityDuration() < 24 * 60 && this.getValidityDuration()!= 0) ? this.getValidityDuration():(24 * 60) - 1);
        return Utils.formatDate( cal.getTimeInMillis(), "HH:mm");

    }

    public ShellyAlarm setValidityStart(String validityStart) {
        this.validityStart = validityStart;
        return this;
    }

    public int getValidityDuration() {
        return validityDuration;
    }

    public ShellyAlarm setValidityDuration(int validityDuration) {
        this.validityDuration = validityDuration;
        return this;
    }
}
