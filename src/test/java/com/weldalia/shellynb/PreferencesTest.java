/*
 * Checks Preferences through Robolectric's application context. Devices built from server JSON are
 * saved, read back by id, filtered by room, and saved again with their sensor readings either kept
 * or replaced. The stored room map is added to, renamed and reduced. Robolectric gives each test a
 * fresh application, so saved values do not carry over between tests.
 */
package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weldalia.shellynb.items.ShellyDevice;
import com.weldalia.shellynb.items.ShellyRoom;
import com.weldalia.shellynb.utils.Preferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The devices and rooms the app keeps between screens and launches. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void devicesAreSavedReadReplacedAndRemoved() throws Exception {
        // An unknown id gives a dummy device carrying the requested id and category, not null.
        ShellyDevice missing = Preferences.getSavedShellyDevice(ctx, "12d687", "sensor");
        assertTrue(missing.isDummy());
        assertEquals("12d687", missing.getId());
        assertEquals("sensor", missing.getCategory());

        // A device from the server's list is kept under the lowercase id a scanned code gives.
        Preferences.updateShellyDevice(ctx, new ShellyDevice(new JSONObject()
                .put("id", "12D687").put("name", "Porch").put("type", "HT1NB").put("room_id", "3")));
        ShellyDevice saved = Preferences.getSavedShellyDevice(ctx, "12d687", "");
        assertFalse(saved.isDummy());
        assertEquals("Porch", saved.getName());
        // The room_id is stored as the string "3" yet matches room 3 given as a number, while room
        // 4 matches nothing.
        assertEquals(1, Preferences.getSavedShellyDevices(ctx, 3).size());
        assertEquals(0, Preferences.getSavedShellyDevices(ctx, 4).size());

        // Readings stay when the device is saved again without them, and go when replaced.
        saved.setSensorValue("humidity", 40);
        // Here true stores the humidity just set. The two saves after it differ only in that flag:
        // the first keeps 40, the second drops it.
        Preferences.updateShellyDevice(ctx, saved, true);
        Preferences.updateShellyDevice(ctx, new ShellyDevice(new JSONObject().put("id", "12d687").put("name", "Door")));
        saved = Preferences.getSavedShellyDevice(ctx, "12d687", "");
        assertEquals("Door", saved.getName());
        assertEquals(40, saved.getSensorValues().getInt("humidity"));
        Preferences.updateShellyDevice(ctx, new ShellyDevice(new JSONObject().put("id", "12d687").put("name", "Door")), true);
        assertFalse(Preferences.getSavedShellyDevice(ctx, "12d687", "").getSensorValues().has("humidity"));

        // A device without a name is not saved.
        Preferences.updateShellyDevice(ctx, new ShellyDevice(new JSONObject().put("id", "ffee01")));
        assertTrue(Preferences.getSavedShellyDevice(ctx, "ffee01", "").isDummy());
        // The count stays at 1, because the nameless device was not added.
        assertEquals(1, Preferences.getSavedShellyDevicesCount(ctx));

        Preferences.removeShellyDevice(ctx, "12d687");
        assertTrue(Preferences.getSavedShellyDevice(ctx, "12d687", "").isDummy());
        // Without a room argument the list holds every saved device, and it is empty once the last
        // one is removed.
        assertEquals(0, Preferences.getSavedShellyDevices(ctx).size());
    }

    @Test
    public void roomsFromTheServerAreAddedToRenamedAndDeleted() throws Exception {
        // Rooms are stored as one JSON object under "userRooms", keyed by the room id as a string.
        Preferences.put(ctx, "userRooms", new JSONObject()
                .put("1", new JSONObject().put("id", 1).put("name", "Kitchen"))
                .put("2", new JSONObject().put("id", 2).put("name", "Hall")));
        Preferences.updateRoom(ctx, new ShellyRoom(new JSONObject().put("id", 3).put("name", "Attic")));
        // setName returns the room itself, so the renamed room goes straight into updateRoom.
        ShellyRoom kitchen = Preferences.getRooms(ctx).stream().filter(r -> r.getId() == 1).findFirst().get();
        Preferences.updateRoom(ctx, kitchen.setName("Dining room"));
        Preferences.deleteRoom(ctx, 2);
        Preferences.deleteRoom(ctx, 2); // already gone, as after a second tap

        List<String> names = new ArrayList<>();
        for (ShellyRoom room : Preferences.getRooms(ctx)) names.add(room.getId() + " " + room.getName());
        // The names are sorted so the assertion does not rely on the order in which getRooms
        // returns rooms.
        names.sort(null);
        assertEquals(List.of("1 Dining room", "3 Attic"), names);
        // A placeholder room, as the room list gives for an unknown id, compares without failing.
        assertEquals(new ShellyRoom(), new ShellyRoom());
    }
}
