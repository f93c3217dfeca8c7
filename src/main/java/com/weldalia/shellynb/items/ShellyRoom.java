/*
 * Describes a room used to group devices, read from and written to a JSON object whose keys match
 * between the constructor and toJson. The no-arg constructor builds the dashboard placeholder: id
 * 0, name "DASHBOARD", marked dummy, with modified set to the current Unix time in seconds. The
 * JSON constructor leaves the dummy flag false. getParamsToSave serialises the same fields as
 * toJson but without the server-maintained modified time and device count.
 */
package com.weldalia.shellynb.items;

import org.json.JSONObject;

import java.util.Objects;

public class ShellyRoom {
    private int id;
    private String name;
    private String image;
    private String mainSensor;
    private int position;
    private int floor;
    private long modified;
    private boolean overviewStyle;
    private int deviceCount = 0;
    private boolean dummy = false; //special case, placeholder room for the dashboard

    public ShellyRoom(){
        setName("DASHBOARD");
        setId(0);
        setDummy(true);
        // Milliseconds are divided by 1000, so modified is stored in whole seconds.
        setModified(System.currentTimeMillis() / 1000L);
    }

    public ShellyRoom(JSONObject jsonObject){
        // Missing keys give 0 for numbers and the timestamp, "" for strings and false for the
        // flag.
        setId(jsonObject.optInt("id", 0));
        setName(jsonObject.optString("name"));
        setImage(jsonObject.optString("image"));
        setMainSensor(jsonObject.optString("main_sensor"));
        setPosition(jsonObject.optInt("position", 0));
        setFloor(jsonObject.optInt("floor", 0));
        setModified(jsonObject.optLong("modified"));
        setOverviewStyle(jsonObject.optBoolean("overview_style"));
        setDeviceCount(jsonObject.optInt("device_count"));
    }

    /**
     * The dummy flag is not written. For the placeholder room, image and main_sensor are null, so
     * org.json's put leaves those keys out.
     */
    public JSONObject toJson(){
        JSONObject doc = new JSONObject();
        try {
            doc.put("id", getId() );
            doc.put("name", getName() );
            doc.put("image", getImage() );
            doc.put("main_sensor", getMainSensor() );
            doc.put("position", getPosition() );
            doc.put("floor", getFloor() );
            doc.put("modified", getModified() );
            doc.put("overview_style", isOverviewStyle() );
            doc.put("device_count", getDeviceCount());
        }
        catch (Exception ex){}

        return doc;
    }

    public String getParamsToSave(){
        JSONObject doc = toJson();

        // modified and device_count are removed so that only user-editable fields are sent.
        doc.remove("modified");
        doc.remove("device_count");

        return doc.toString();
    }

    @Override
    public String toString(){
        return toJson().toString();
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public ShellyRoom setName(String name) {
        this.name = name;
        return this;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getMainSensor() {
        return mainSensor;
    }

    public void setMainSensor(String mainSensor) {
        this.mainSensor = mainSensor;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public long getModified() {
        return modified;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ShellyRoom)) {
            return false;
        }

        ShellyRoom compareObj = (ShellyRoom) obj;

        // getName must be non-null on this object; image and main sensor are compared with
        // Objects.equals, so they may be null. Floor, overview style, device count and the dummy
        // flag do not affect equality.
        if(getName().equals(compareObj.getName()) &&
                Objects.equals(getImage(), compareObj.getImage()) &&
                Objects.equals(getMainSensor(), compareObj.getMainSensor()) &&
                getPosition() == compareObj.getPosition() &&
                getModified() == compareObj.getModified() &&
                getId() == compareObj.getId()
        ){
            return true;
        }

        return false;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public boolean isOverviewStyle() {
        return overviewStyle;
    }

    public void setOverviewStyle(boolean overviewStyle) {
        this.overviewStyle = overviewStyle;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }
}
