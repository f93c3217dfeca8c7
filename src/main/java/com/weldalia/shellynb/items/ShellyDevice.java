/*
 * Holds one device record, or a placeholder for a room, group or scene, as plain fields plus three
 * JSON objects for sensor values, settings and status. The JSON constructor and toJson share one
 * flat key set, such as "mac", "fw" and "room_id". When no id is given, one is derived from the
 * MAC address, and a channel and compound id are parsed from ids of the form base_channel. The
 * settings helpers read and write nested keys, creating the "sensors" sub-object when needed. JSON
 * write errors are swallowed, so a failed put leaves the object partly filled instead of throwing.
 */
package com.weldalia.shellynb.items;

import org.json.JSONObject;

public class ShellyDevice{
    private String hostname = "";
    private String macAddress = "";
    private String localIp = "";
    private String type = "";
    private String firmwareVersion = "";
    private String name = "";
    private String imageUrl = "";
    private String category = "";
    private String template = "";
    private String id = "";
    private String roomName = "";
    private String description = "";
    private String useCase = "";
    private int channel = 0;
    private int widgetID = 0;
    private boolean on = false;
    private int roomID = 0;
    private int dashboardViewLayoutID = 0; // Used for dashboard view layout for each device_type
    private int deviceViewLayoutID = 0; // Used for device view layout for each device_type
    private int deviceSettingLayoutID = 0; // Used for device setting layout for each device_type
    private int deviceIcon = 0; // Used for device_icon and dashboard view no picture
    private boolean dummy = false; //special case, placeholder device such as the one for a room
    private boolean room = false; //special case, device is it a room
    private boolean group = false; //special case, device is it a group
    private boolean scene = false; //special case, device is it a scene
    private boolean longID = false; //use the full MAC address as ID instead of its last 6 characters
    private boolean hasUserImage = false; //do we have a user provided image
    private JSONObject sensorValues = new JSONObject(); //do we have sensors values object
    private JSONObject settings = new JSONObject(); //here we keep all settings values like sensors, timers etc.
    private JSONObject status = new JSONObject(); //here we keep all status values like sensors, timers etc.

    /**
     * All fields keep their defaults: empty strings, zero, false and empty JSON objects.
     */
    public ShellyDevice(){};

    //dummy device representing a room
    public ShellyDevice(int roomID, String name, String imageUrl){
        setRoomID(roomID);
        setName(name);
        setImageUrl(imageUrl);
        // No MAC address or id is set, so getId on a room placeholder returns an empty string.
        setCategory("room");
        setRoom(true);
        setDummy(true);
    }

    public ShellyDevice(JSONObject jsonObject){
        // optString returns "" for missing keys, so the string fields stay non-null. The id and
        // MAC are lowercased so that the derived ids and toJson output are lowercase too.
        setId(jsonObject.optString("id").toLowerCase());
        setMacAddress(jsonObject.optString("mac").toLowerCase());
        setType(jsonObject.optString("type"));
        setDescription(jsonObject.optString("description"));
        setUseCase(jsonObject.optString("use_case"));
        setFirmwareVersion(jsonObject.optString("fw"));
        setLocalIp(jsonObject.optString("ip"));
        setHostname(jsonObject.optString("hostname"));
        setName(jsonObject.optString("name"));
        setImageUrl(jsonObject.optString("image"));
        setCategory(jsonObject.optString("category"));
        setChannel(jsonObject.optInt("channel", 0));
        // The fallback expression is evaluated even when room_id is present. A number such as 5
        // gives optString "5", which parses to 5. A missing key gives "0", which parses to 0. A
        // non-numeric string such as "abc" makes Integer.parseInt throw NumberFormatException out
        // of the constructor.
        setRoomID(jsonObject.optInt("room_id", Integer.parseInt(jsonObject.optString("room_id", "0"))));
        setRoomName(jsonObject.optString("room_name"));
        setTemplate(jsonObject.optString("template"));

        setHasUserImage(jsonObject.optBoolean("has_user_image"));
        setDashboardViewLayoutID(jsonObject.optInt("dashboard_layout_id", 0));
        setDeviceViewLayoutID(jsonObject.optInt("fragment_layout_id", 0));
        setDeviceSettingLayoutID(jsonObject.optInt("setting_layout_id", 0));
        setDeviceIcon(jsonObject.optInt("device_icon", 0));
        if(jsonObject.has("sensor_values")) {
            setSensorValues(jsonObject.optJSONObject("sensor_values"));
        }
        // optJSONObject returns null when the key holds something other than an object;
        // getSettings and getStatus then swap in an empty object on first access.
        if(jsonObject.has("settings")) {
            setSettings(jsonObject.optJSONObject("settings"));
        }
        if(jsonObject.has("status")) {
            setStatus(jsonObject.optJSONObject("status"));
        }

        if(jsonObject.has("widgetId")) {
            setWidgetID(jsonObject.optInt("widgetId", 0));
        }

        // widgetId and ison are written by toJson, so reading them back restores the dashboard
        // state; when they are absent, the defaults 0 and false remain.
        if(jsonObject.has("ison")) {
            setOn(jsonObject.optBoolean("ison"));
        }
    }

    /**
     * Writes the keys the JSON constructor reads, so new ShellyDevice(d.toJson()) restores the
     * data fields. The dummy, room, group, scene and longID flags are not written. Because "id"
     * comes from getId, an id derived from the MAC address becomes explicit after the round trip.
     */
    public JSONObject toJson(){
        JSONObject doc = new JSONObject();
        try {
            doc.put("hostname", getHostname() );
            doc.put("mac", getMacAddress().toLowerCase() );
            doc.put("ip", getLocalIp());
            doc.put("type", getType());
            doc.put("description", getDescription());
            doc.put("use_case", getUseCase());
            doc.put("fw", getFirmwareVersion());
            doc.put("name", getName());
            doc.put("id", getId().toLowerCase());
            doc.put("image", getImageUrl());
            doc.put("category", getCategory());
            doc.put("channel", getChannel());
            doc.put("widgetId", getWidgetID());
            doc.put("ison", isOn());

            doc.put("room_id", getRoomID());
            doc.put("room_name", getRoomName());
            doc.put("template", getTemplate());
            doc.put("has_user_image", getHasUserImage());

            doc.put("dashboard_layout_id", getDashboardViewLayoutID());
            doc.put("fragment_layout_id", getDeviceViewLayoutID());
            doc.put("setting_layout_id", getDeviceSettingLayoutID());

            doc.put("device_icon", getDeviceIcon());
            doc.put("sensor_values", getSensorValues());
            doc.put("settings", getSettings());
            doc.put("status", getStatus());
        }
        catch (Exception ex){}

        return doc;
    }

    public String toJsonString(){
        return toJson().toString();
    }

    /**
     * Only the compound id (the part before "_"), the channel and the type are sent. For example,
     * id "abc123_1" on channel 1 gives {"id":"abc123","channel":1,"type":...}.
     */
    public JSONObject toBulkControlJson(){
        JSONObject doc = new JSONObject();
        try {
            doc.put("id", getCompoundId()).put("channel", getChannel()).put("type", getType());
        }
        catch (Exception ex){}

        return doc;
    }

    public String toBulkControlJsonString(){
        // Builds the same document as toBulkControlJson by concatenation without JSON escaping, so
        // id and type must not contain quotes or backslashes for the result to stay valid JSON.
        return "{\"id\":\"" + getCompoundId() + "\",\"channel\":" + getChannel() + ",\"type\":\"" + getType() + "\"}";
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * A 12-character MAC such as "a4cf12345678" yields its last six characters, "345678". Any
     * other non-empty MAC yields its first six characters, so "a4:cf:12:34:56:78" gives "a4:cf:".
     * A MAC shorter than six characters makes substring throw unless longID is set. When longID is
     * set, the whole MAC is returned in both cases; an empty MAC gives "".
     */
    public String getIdFromMacAddress(){
        if(macAddress.length() == 12){
            String id = "";
            if(longID){
                id = macAddress;
            }
            else{
                id = macAddress.substring(macAddress.length() - 6);
            }
            return id;
        }
        else if(macAddress.length() > 0){
            if(longID){
                return macAddress;
            }
            else{
                return macAddress.substring(0,6);
            }

        }
        return "";
    }

    public String getLocalIp() {
        return localIp;
    }

    public void setLocalIp(String address) {
        this.localIp = address;
    }

    @Override
    public String toString(){
        // Semicolon-separated, and it shows both the effective id and the MAC-derived id, so a
        // mismatch between them is visible.
        return getLocalIp() + ";" + getHostname() + ";" + getMacAddress() + ";" + getFirmwareVersion() + ";" + getId() + ";" + getIdFromMacAddress() + ";" + longID + ";" + getType() + ";" + getCategory() + ";" + getImageUrl();
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ShellyDevice)) {
            return false;
        }

        ShellyDevice compareObj = (ShellyDevice) obj;

        // Compares the raw id field rather than getId. Two devices with empty ids and different
        // MACs are therefore equal when hostname, IP, firmware and room match. Name, type and the
        // JSON objects are ignored.
        if(hostname.equals(compareObj.getHostname()) &&
                localIp.equals(compareObj.getLocalIp()) &&
                firmwareVersion.equals(compareObj.firmwareVersion) &&
                roomID == compareObj.roomID &&
                id.equals(compareObj.id)
        ){
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes only hostname, IP and firmware, a subset of the fields equals compares, so equal
        // devices always get equal hashes.
        int result = 1;
        result = 31 * result + (hostname == null ? 0 : hostname.hashCode());
        result = 31 * result + (localIp == null ? 0 : localIp.hashCode());
        return 31 * result + (firmwareVersion == null ? 0 : firmwareVersion.hashCode());
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public int getChannel() {
        return channel;
    }

    public int getChannelFromID(){
        // Works on the effective id, independently of the channel field. "abc123_2" gives 2, and
        // an id without "_" gives 0. A non-numeric second part, such as "abc_x", throws
        // NumberFormatException.
        String[] fields = getId().split("_");

        if(fields.length > 1){
            return Integer.parseInt(fields[1]);
        }

        return 0;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getWidgetID() {
        return widgetID;
    }

    /**
     * This setter, and setCategory, setGroup and setScene, return this so that calls can be
     * chained.
     */
    public ShellyDevice setWidgetID(int widgetID) {
        this.widgetID = widgetID;
        return this;
    }

    public String getCategory() {
        return category;
    }

    public ShellyDevice setCategory(String category) {
        this.category = category;
        return this;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public String getId() {
        // An explicit id takes precedence; otherwise the MAC-derived id is used, which may itself
        // be empty.
        return id.length() > 0 ? id : getIdFromMacAddress();
    }

    public String getCompoundId(){
        // The empty-id guard makes the result "" rather than the single empty piece that split
        // would return.
        return getId().length() > 0 ? getId().split("_")[0] : "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isLocal(){
        // A device counts as local exactly when it has a non-empty local IP address.
        return localIp.length() > 0;
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }

    public int getRoomID() {
        return roomID;
    }

    public void setRoomID(int roomID) {
        this.roomID = roomID;
    }

    public boolean isRoom() {
        return room;
    }

    public void setRoom(boolean room) {
        this.room = room;
    }

    public boolean isGroup() {
        return group;
    }

    public ShellyDevice setGroup(boolean group) {
        this.group = group;
        return this;
    }

    public boolean isLongID() {
        return longID;
    }

    public void setLongID(boolean longID) {
        this.longID = longID;
    }

    public boolean isScene() {
        return scene;
    }

    public ShellyDevice setScene(boolean scene) {
        this.scene = scene;
        return this;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public boolean getHasUserImage() {
        return hasUserImage;
    }

    public void setHasUserImage(boolean hasUserImage) {
        this.hasUserImage = hasUserImage;
    }

    public int getDecimalID(){
        // Reads the raw id field, not getId, and parses it as hexadecimal. For example, "00ff10"
        // gives 65296. Ids containing non-hex characters, such as "abc123_1", or values beyond the
        // int range, such as a 12-digit MAC id, return 0.
        if(id.length() == 0){
            return 0;
        }
        else {
            try {
                return Integer.parseInt(id, 16);
            }
            catch (Exception ex){
                return 0;
            }
        }
    }

    public boolean isOnline() {
        // Reads "online" from the status object; when the key is absent, the result is false.
        return getStatus().optBoolean("online");
    }

    public JSONObject getSensors(){
        // When settings has no "sensors" object, a fresh empty object is returned that is not
        // attached to settings, so writes to it are lost.
        JSONObject sensors = getSettings().optJSONObject("sensors");

        if(sensors == null){
            return new JSONObject();
        }
        else {
            return sensors;
        }
    }

    public JSONObject getSensorValues(){
        return sensorValues;
    }

    public void setSensorValues(JSONObject sensorValuesData){
        sensorValues = sensorValuesData;
    }

    /**
     * Each overload writes into sensorValues. Failures such as a null name, or a NaN or infinite
     * double in the double overload, are swallowed and leave the value unset.
     */
    public void setSensorValue(String sensorName, String sensorValue){
        try {
            sensorValues.put(sensorName, sensorValue);
        }
        catch (Exception ex){}
    }

    public void setSensorValue(String sensorName, int sensorValue){
        try {
            sensorValues.put(sensorName, sensorValue);
        }
        catch (Exception ex){}
    }

    public void setSensorValue(String sensorName, boolean sensorValue){
        try {
            sensorValues.put(sensorName, sensorValue);
        }
        catch (Exception ex){}
    }

    public void setSensorValue(String sensorName, double sensorValue){
        try {
            sensorValues.put(sensorName, sensorValue);
        }
        catch (Exception ex){}
    }

    public void setSensorValue(String sensorName, JSONObject sensorValue){
        try {
            sensorValues.put(sensorName, sensorValue);
        }
        catch (Exception ex){}
    }

    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public int getDashboardViewLayoutID() {
        return dashboardViewLayoutID;
    }

    public void setDashboardViewLayoutID(int dashboardViewLayoutID) {
        this.dashboardViewLayoutID = dashboardViewLayoutID;
    }

    public int getDeviceIcon() {
        return deviceIcon;
    }

    public void setDeviceIcon(int deviceIcon) {
        this.deviceIcon = deviceIcon;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getDeviceViewLayoutID() {
        return deviceViewLayoutID;
    }

    public void setDeviceViewLayoutID(int deviceViewLayoutID) {
        this.deviceViewLayoutID = deviceViewLayoutID;
    }

    public String getUseCase() {
        return useCase;
    }

    public void setUseCase(String useCase) {
        this.useCase = useCase;
    }

    public boolean isInRainMode(){
        // Rain mode is the boolean "rain_sensor" setting; when it is absent, the result is false.
        return getSettings().optBoolean("rain_sensor");
    }

    public void setInRainMode(boolean inRainMode){
        try {
            getSettings().put("rain_sensor", inRainMode);
        }
        catch (Exception ex){

        }
    }

    public JSONObject getSettings() {
        if(settings == null){
            settings = new JSONObject();
        }
        return settings;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public boolean isOnExternalPower(){
        // External power is stored as the integer 1 or 0 and read back as true for any positive
        // value.
        return getSettings().optInt("external_power", 0) > 0;
    }

    public void setOnExternalPower(boolean onExternalPower){
        try {
            getSettings().put("external_power", onExternalPower ? 1 : 0);
        }
        catch (Exception ex){

        }
    }

    public double getTemperatureThreshold(){
        // When "sensors" is present, it must hold a JSON object, or optJSONObject returns null and
        // the chained has call throws NullPointerException. When the key is missing, the threshold
        // defaults to 1.0, the same default used by getHumidityThreshold.
        if(getSettings().has("sensors") && getSettings().optJSONObject("sensors").has("temperature_threshold")){
            return getSettings().optJSONObject("sensors").optDouble("temperature_threshold", 1.0);
        }

        return 1.0;
    }

    public double getHumidityThreshold(){
        if(getSettings().has("sensors") && getSettings().optJSONObject("sensors").has("humidity_threshold")){
            return getSettings().optJSONObject("sensors").optDouble("humidity_threshold", 1.0);
        }

        return 1.0;
    }

    public void setTemperatureThreshold(float threshold){
        try {
            // Creates the "sensors" sub-object on first use so that the threshold can be nested
            // under it; the humidity and unit setters follow the same pattern.
            if(!getSettings().has("sensors")){
                getSettings().put("sensors", new JSONObject());
            }

            getSettings().optJSONObject("sensors").put("temperature_threshold", threshold);
        }
        catch (Exception ex){

        }
    }

    public void setHumidityThreshold(float threshold){
        try {
            if(!getSettings().has("sensors")){
                getSettings().put("sensors", new JSONObject());
            }

            getSettings().optJSONObject("sensors").put("humidity_threshold", threshold);
        }
        catch (Exception ex){

        }
    }

    public boolean hasTemperatureUnitsInSettings(){
        // Reports only whether a unit has been stored, while getTemperatureUnitsFromSettings falls
        // back to "C" when none is.
        return getSettings().has("sensors") && getSettings().optJSONObject("sensors").has("temperature_unit");
    }

    public String getTemperatureUnitsFromSettings(){
        if(getSettings().has("sensors") && getSettings().optJSONObject("sensors").has("temperature_unit")) {
            return getSettings().optJSONObject("sensors").optString("temperature_unit", "C");
        }

        return "C";
    }

    public void setTemperatureUnitsInSettings(String unit){
        try {
            if(!getSettings().has("sensors")){
                getSettings().put("sensors", new JSONObject());
            }

            // The unit is uppercased, so "f" is stored as "F".
            getSettings().optJSONObject("sensors").put("temperature_unit", unit.toUpperCase());
        }
        catch (Exception ex){

        }
    }

    public boolean hasTemperatureSensor(){
        // Treats a stored temperature unit as proof of a temperature sensor; this is the same test
        // as hasTemperatureUnitsInSettings.
        return getSettings().has("sensors") && getSettings().optJSONObject("sensors").has("temperature_unit");
    }

    public boolean hasHumiditySensor(){
        // Unlike the temperature check, this one looks in the status object for a "hum" reading.
        return getStatus().has("hum");
    }

    public boolean hasRainSensor(){
        // Tests only whether the key exists, while isInRainMode reads its value.
        return getSettings().has("rain_sensor");
    }

    public int getPendingCommandsCount(){
        // Read from the "_pending_cmds" settings key; when it is absent, the count is 0.
        return getSettings().optInt("_pending_cmds", 0);
    }

    //Settings Values
    public double getTemperatureOffset(){
        // The offsets live at the top level of settings, not under "sensors", and default to 0.0.
        return getSettings().optDouble("temperature_offset", 0.0);
    }

    public double getHumidityOffset(){
        return getSettings().optDouble("humidity_offset", 0.0);
    }

    public void setHumidityOffset(float offset){
        try {
            getSettings().put("humidity_offset", offset);
        }
        catch (Exception ex){

        }
    }

    public void setTemperatureOffset(float offset){
        try {
            getSettings().put("temperature_offset", offset);
        }
        catch (Exception ex){

        }
    }

    public int getDeviceSettingLayoutID(){
        return deviceSettingLayoutID;
    }

    public void setDeviceSettingLayoutID(int layoutID){
        this.deviceSettingLayoutID = layoutID;
    }

    /**
     * Lazily replaces a null status, for example one left by a non-object "status" key, with an
     * empty object, so callers never receive null from this getter.
     */
    public JSONObject getStatus() {
        if(status == null){
            status = new JSONObject();
        }
        return status;
    }

    public void setStatus(JSONObject status) {
        this.status = status;
    }


}
