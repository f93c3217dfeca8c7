/*
 * Wraps Android's default SharedPreferences with typed getters that fall back to a default on
 * error, and setters that write with apply(). It also keeps a device and room store on top of
 * that. Each device's JSON lives in its own "device_<id>" preferences file under the key "data".
 * In the default preferences, "userDevices" is a JSON object mapping device ids to last-save
 * times, and it drives enumeration, counting and clearing. Rooms are kept as one JSON object under
 * "userRooms", keyed by room id as text. getString also moves a value found in a separate,
 * same-named preferences file into the default preferences.
 */
package com.weldalia.shellynb.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.items.ShellyRoom;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * В общия случай сме използвали DefaultSharedPreferences.
 * Ако я има стойност в друг предпочитателен файл (sharedPreferences), ще я интегрираме в умолчаната
 */
public class Preferences {

    /**
     * Same effect as put(context, key, String); apply() writes to disk asynchronously, but a read
     * right after it in this process already sees the new value.
     */
    public static void setValue(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putString(key, value).apply();
    }

    /**
     * The catch covers a key stored under another type, where SharedPreferences throws
     * ClassCastException, so the caller gets def instead; the other numeric getters work the same
     * way.
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
        } catch (Exception ex) {
        return def;
        }
    }

    public static int getInt(Context context, String key, int def) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
        } catch (Exception ex) {
            return def;
        }
    }

    public static long getLong(Context context, String key, long def) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, def);
        } catch (Exception ex) {
            return def;
        }
    }

    public static float getFloat(Context context, String key, float def) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getFloat(key, def);
        } catch (Exception ex) {
            return def;
        }
    }

    public static JSONObject getJSONObject(Context context, String key) {
        //in case we have JSONArray it returns empty JSONObject
        String value = getString(context, key, "{}");
        // Starts empty so a parse failure leaves an empty object that callers can fill without
        // null checks. This includes the "" that getString returns for a null context.
        JSONObject result = new JSONObject();
        try {
            result = new JSONObject(value);
        } catch (Exception ex) {

        }
        return result;
    }
    public static JSONArray getJSONArray(Context context, String key) {
        //in case we have JSONObject it returns empty JSONArray
        String value = getString(context, key, "[]");
        // Same fallback as getJSONObject: any text that is not a JSON array, including "", leaves
        // an empty array.
        JSONArray result = new JSONArray();
        try {
            result = new JSONArray(value);
        } catch (Exception ex) {

        }
        return result;
    }

    public static void put(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }
    public static void put(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
    public static void put(Context context, String key, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
    }
    public static void put(Context context, String key, float value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply();
    }
    public static void put(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
    /**
     * JSON values are stored as their toString() text, so getJSONObject and getJSONArray can parse
     * them back.
     */
    public static void put(Context context, String key, JSONObject value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value.toString()).apply();
    }
    public static void put(Context context, String key, JSONArray value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value.toString()).apply();
    }

    public static void remove(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().remove(key).apply();
    }

    /**
     * Checks only the default preferences, so a value still in a separate file named after the key
     * reports false until getString has moved it.
     */
    public static boolean has(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(key);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String def) {
        // Returns "" even when def is something else, so callers that parse the result see a parse
        // failure rather than their default.
        if(context==null) {
            return "";
        }
        //if the value is saved in a separate preferences file, it is moved to the default one and purged

        SharedPreferences savedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        SharedPreferences defPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // If a preferences file named after the key holds that key, its string is copied into the
        // default preferences and removed from the old file. For example, "userRooms" found in
        // userRooms.xml moves over on its first read.
        if(savedPreferences.contains(key)) {
            Utils.logData("Purging "+key+" from sharedPreferences:"+key+" and adding it to defaultSharedPreferences");
            defPreferences.edit().putString(key, savedPreferences.getString(key, def)).apply();
            savedPreferences.edit().remove(key).apply();
        }
        // The separate file itself is deleted only on API 24 (N) and above, where
        // deleteSharedPreferences exists; on older versions the file stays, only emptied of the
        // key.
        File xmlFile = new File(context.getFilesDir().getParentFile() + "/shared_prefs/"+key+".xml");
        if(xmlFile.exists()) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                if (context.deleteSharedPreferences(key)) {
                    Utils.logData(key+".xml purged");
                }
            }
        }
        // Read from the default preferences after the move; apply() has already updated them in
        // memory, so a moved value comes back on this same call.
        return defPreferences.getString(key, def);
    }

    //devices----------------------------------------------------------------------------------------

    public static void clearSavedDevices(Context context) {
        // Each id in userDevices gets its device file cleared and deleted. removeShellyDevice
        // rewrites userDevices while this loop walks a separately parsed copy, and the key is then
        // removed entirely.
        Iterator ki = getJSONObject(context, "userDevices").keys();
        while (ki.hasNext()) {
            removeShellyDevice(context, (String) ki.next());
        }
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().remove("userDevices").apply();
    }

    /**
     * Reads the device file directly, with no move as in getString. When no data is stored, it
     * returns a placeholder built only from id and category, with its channel taken from the id
     * and flagged as dummy. Any exception, such as from a null context, yields a
     * default-constructed ShellyDevice.
     */
    public static ShellyDevice getSavedShellyDevice(Context context, String id, String category) {
        try {
            SharedPreferences devicePref = context.getSharedPreferences("device_" + id, Context.MODE_PRIVATE);
            JSONObject data = new JSONObject(devicePref.getString("data", "{}"));
            if (data.length() > 0) {
                return new ShellyDevice(data);
            } else {
                JSONObject dummyJson = new JSONObject();
                dummyJson.put("id", id);
                dummyJson.put("category", category);
                ShellyDevice sh = new ShellyDevice(dummyJson);
                sh.setChannel(sh.getChannelFromID());
                sh.setDummy(true);
                return sh;
            }
        } catch (Exception e) {
            return new ShellyDevice();
        }
    }

    public static void updateShellyDevice(Context context, ShellyDevice shellyDevice) {
        updateShellyDevice(context, shellyDevice, false);
    }

    /**
     * Writes the device JSON to device_<id> and records its id in userDevices. Unless
     * removingValues is set, non-empty sensor values from a stored, non-dummy copy are first
     * copied onto shellyDevice, overwriting its own. Saving a freshly built object therefore keeps
     * earlier readings.
     */
    public static void updateShellyDevice(Context context, ShellyDevice shellyDevice, boolean removingValues) {
        if (shellyDevice.getName().length() == 0) {
            // a device without a name is not saved
            Utils.logData("DEVICE " + shellyDevice.getId() + " HAS NO NAME!!!!!");
        } else {
            try {
                //keeps the previously stored sensor values
                ShellyDevice knowndev = Preferences.getSavedShellyDevice(context, shellyDevice.getId(), shellyDevice.getType());
                if (!removingValues && !knowndev.isDummy() && knowndev.getSensorValues().length() > 0) {
                    shellyDevice.setSensorValues(knowndev.getSensorValues());
                }
                context.getSharedPreferences("device_" + shellyDevice.getId(), Context.MODE_PRIVATE)
                        .edit().putString("data", shellyDevice.toJsonString()).apply();

                // userDevices is read, changed and written back whole, keyed by id with the
                // current time as value. Saving the same device twice keeps one entry with the
                // newer time.
                JSONObject saved = getJSONObject(context, "userDevices");
                saved.put(shellyDevice.getId(), System.currentTimeMillis());
                setValue(context, "userDevices", saved.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the ids in userDevices and keeps devices whose stored room_id equals room_id. optInt
     * gives 0 when room_id is missing or not numeric, so such devices, and ids with no device
     * file, match room 0. An exception ends the walk and returns the devices found so far.
     */
    public static List<ShellyDevice> getSavedShellyDevices(Context context, int room_id) {
        List<ShellyDevice> result = new ArrayList<>();
        try {
            JSONObject vals = new JSONObject(getString(context, "userDevices", "{}"));
            Iterator ki = vals.keys();
            while (ki.hasNext()) {
                SharedPreferences devicePref = context.getSharedPreferences("device_" + ki.next(), Context.MODE_PRIVATE);
                JSONObject data = new JSONObject(devicePref.getString("data", "{}"));
                if (data.optInt("room_id") == room_id) {
                    result.add(new ShellyDevice(data));
                }
            }
        } catch (Exception e) {
            Utils.logData("Failed to enumerate saved devices for room "+room_id+": "+e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Counts entries in userDevices, not device files; unparsable or missing data gives 0.
     */
    public static int getSavedShellyDevicesCount(Context context) {
        try {
            return new JSONObject(getString(context, "userDevices", "{}")).length();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unlike the per-room variant, an id listed without a device file still adds a ShellyDevice
     * built from an empty JSON object.
     */
    public static List<ShellyDevice> getSavedShellyDevices(Context context) {
        List<ShellyDevice> result = new ArrayList<>();
        try {
            JSONObject vals = new JSONObject(getString(context, "userDevices", "{}"));
            Iterator ki = vals.keys();
            while (ki.hasNext()) {
                SharedPreferences devicePref = context.getSharedPreferences("device_" + ki.next(), Context.MODE_PRIVATE);
                JSONObject data = new JSONObject(devicePref.getString("data", "{}"));
                result.add(new ShellyDevice(data));
            }
        } catch (Exception e) {
            Utils.logData("Failed to enumerate saved devices: "+e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    public static void removeShellyDevice(Context context, String id) {
        SharedPreferences devicePrefs = context.getSharedPreferences("device_" + id, Context.MODE_PRIVATE);
        // commit() runs synchronously, so the data is cleared before the file is deleted. Below
        // API 24 the XML file is deleted by path instead.
        devicePrefs.edit().clear().commit();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            context.deleteSharedPreferences("device_" + id);
        } else {
            String filePrefix = context.getFilesDir().getParentFile().getPath() + "/shared_prefs/";
            String fileName = "device_" + id + ".xml";
            Utils.logData("Attempting to delete "+fileName+" from "+filePrefix);
            File subDeviceFile = new File(filePrefix, fileName);
            subDeviceFile.delete();
        }

        try {
            // If userDevices is absent, getString gives "" and parsing throws, so the catch skips
            // the rewrite.
            JSONObject saved = new JSONObject(getString(context, "userDevices"));
            saved.remove(id);
            put(context, "userDevices", saved);
        } catch (Exception e) {
        }
    }

    /**
     * Maps room ids to ShellyRoom objects and skips ids of 0 or less. A non-numeric key or a
     * non-object entry throws and ends parsing, returning the rooms added before it.
     */
    public static Map<Integer, ShellyRoom> getIndexedCollection(Context context, String collectionName) {
        Map<Integer, ShellyRoom> result = new HashMap<>();

        try {
            JSONObject fromDb = new JSONObject(getString(context, collectionName, "{}"));
            Iterator i = fromDb.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                int roomId = Integer.parseInt(key);
                if (roomId > 0) {
                    ShellyRoom sr = new ShellyRoom(fromDb.getJSONObject(key));
                    result.put(roomId, sr);
                }
            }

        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Same parsing rules as getIndexedCollection, applied to userRooms and returned as a list.
     */
    public static List<ShellyRoom> getRooms(Context context) {
        List<ShellyRoom> result = new ArrayList<>();
        try {
            JSONObject values = new JSONObject(getString(context, "userRooms", "{}"));
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                int roomKey = Integer.parseInt(currentKey);
                if (roomKey > 0) {
                    result.add(new ShellyRoom(values.getJSONObject(currentKey)));
                }
            }
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Loads all rooms, adds or replaces sr under its id and rewrites userRooms. A room with an id
     * of 0 or less is stored but skipped by getIndexedCollection and getRooms on read.
     */
    public static void updateRoom(Context context, ShellyRoom sr) {
        Utils.logData("Updating room "+sr.toString());
        Map<Integer, ShellyRoom> items = getIndexedCollection(context, "userRooms");

        items.put(sr.getId(), sr);
        saveRooms(context, items);
    }

    /**
     * Removing an id that is not present rewrites the same set. Devices whose room_id names this
     * room are not changed here.
     */
    public static void deleteRoom(Context context, int rid) {
        Map<Integer, ShellyRoom> items = getIndexedCollection(context, "userRooms");
        Utils.logData("Removing room "+rid+": "+items.get(rid));
        items.remove(rid);
        saveRooms(context, items);
    }

    public static void saveRooms(Context context, JSONObject rooms) {
        put(context, "userRooms", rooms.toString());
    }

    /**
     * Builds a fresh object keyed by each id as text, so rooms missing from the map are dropped
     * from storage. If any entry fails to serialize, nothing is written.
     */
    public static void saveRooms(Context context, Map<Integer, ShellyRoom> rooms) {
        try {
            JSONObject result = new JSONObject();
            for (int k : rooms.keySet()) {
                ShellyRoom sr = rooms.get(k);
                Utils.logData("Saving room "+sr.toString());
                result.put(String.valueOf(k), sr.toJson());
            }
            saveRooms(context, result);
        } catch (Exception ex) {
            Utils.logData("Failed to save room: "+ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Groups a collection of JSON objects by room_id. The result has one empty group per saved
     * room id plus "-1", and each item goes under the group matching its room_id text. For
     * example, rooms {"2":{...}} and item {"room_id":2} give optString "2", so the item lands in
     * result["2"]. Items naming no saved room are left out, and a non-object item stops the
     * grouping.
     */
    public static JSONObject getCollectionByRoom(Context context, String collectionName) {
        JSONObject result = new JSONObject();
        try {
            JSONObject collection = Preferences.getJSONObject(context, collectionName);
            JSONObject rooms = Preferences.getJSONObject(context, "userRooms");

            //adds a group for items with room id -1
            rooms.put("-1", new JSONObject());

            Iterator ri = rooms.keys();
            while (ri.hasNext()) {
                result.put((String) ri.next(), new JSONObject());
            }

            Iterator i = collection.keys();
            while (i.hasNext()) {
                String currentKey = (String) i.next();
                JSONObject item = collection.getJSONObject(currentKey);
                String room_id = item.optString("room_id");
                if (result.has(room_id)) {
                    result.getJSONObject(room_id).put(currentKey, collection.optJSONObject(currentKey));
                }
            }
        } catch (Exception ex) {
            Utils.logData("Error parsing JSON!!: " + ex.getMessage());
            ex.printStackTrace();
        }
        return result;
    }
}
