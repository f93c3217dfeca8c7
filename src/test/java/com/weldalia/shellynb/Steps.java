package com.weldalia.shellynb;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weldalia.shellynb.utils.Utils;

import org.json.JSONObject;


/** Shared by the alarm, event log, profile and push tests: an account's sensor, and taps on what a screen shows. */
final class Steps {
    private Steps() {}

    /** Calls the API with the account's token, as the app does once logged in (a form POST, which the stand-in takes for
     * its GET endpoints too), and returns the answer's "data", or null when the server answers with an error. */
    static JSONObject api(String token, String path, String... params) throws Exception {
        JSONObject answer = new JSONObject(StandIn.postWithToken(Constants.API_BASE_URL + path, token, params));
        // optBoolean reads a missing "isok" as false, so any reply without "isok": true gives
        // null.
        return answer.optBoolean("isok") ? answer.getJSONObject("data") : null;
    }

    /** A token of the account, or null when the server refuses the login. */
    static String logIn(String email, String password) throws Exception {
        JSONObject data = api(null, "/auth/login", "email", email, "password", Utils.sha1(password));
        return data == null ? null : data.getString("token");
    }

    /** Adds the rooms, then a sensor named name in the first of them, as the app's add-device screen would; it reports 21 °C and 40 %. */
    static String addSensor(String email, String password, String name, String... rooms) throws Exception {
        String token = logIn(email, password);
        String roomId = null;
        // Each room gets its list index as its position. The sensor goes into the first room.
        for (int i = 0; i < rooms.length; i++) {
            String room = api(token, "/interface/room/save", "data", new JSONObject().put("name", rooms[i]).put("position", i).toString())
                    .getString("room_id");
            if (roomId == null) roomId = room;
        }
        // A hex id from nanoTime is unique within this JVM.
        String id = Long.toHexString(System.nanoTime());
        api(token, "/device/add_nb/", "id", id);
        api(token, "/interface/device/bulk_add", "devices_data", new JSONObject().put(id, new JSONObject().put("id", id)
                .put("name", name).put("type", "HT1NB").put("category", "sensor").put("template", "HT1NB-sensor")
                .put("room_id", roomId)).toString());
        // The first reading is what home shows at first, e.g. 21 °C.
        StandIn.report(id, "tmp", "21", "hum", "40", "bat", "90");
        return id;
    }

    /** The shown text view under root whose text is text, or null. */
    static TextView find(View root, String text) {
        // Exact match on shown views only. The search is depth-first, so the first match in child
        // order wins.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Waits until text shows under root. */
    static void sees(View root, String text) {
        try {
            StandIn.await(() -> find(root, text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("Not shown: " + text);
        }
    }

    /** Waits until text shows under root, then taps it as a finger would: the nearest view that handles the tap gets it. */
    static void tap(View root, String text) {
        sees(root, text);
        View v = find(root, text);
        while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.hasOnClickListeners()) {
            v.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            // List rows have no click listener of their own; the list dispatches the item click.
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        }
        // Idles the main looper once, so the tap's effects have run before the caller goes on.
        StandIn.await(() -> true);
    }

    /** The list row (a direct child of a list) that shows text. */
    static View row(View root, String text) {
        sees(root, text);
        View v = find(root, text);
        while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) v = (View) v.getParent();
        return v;
    }
}
