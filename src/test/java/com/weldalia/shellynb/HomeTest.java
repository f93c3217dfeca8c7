/*
 * Robolectric tests that sign in to a fresh account and prepare rooms, sensors and readings with
 * requests like the app's own. Each test then launches MainActivity and works the home grid, room
 * selector, add-device scanner, device info charts or device settings, checking both the screens
 * and what the server keeps. Helpers wait for views by their shown text before acting on them. The
 * token field is set by logIn and read by api, room and sensor, so each account test calls logIn
 * before preparing data; the last test builds adapters directly, without an account.
 */
package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.DashboardItemsAdapter;
import com.weldalia.shellynb.adapters.SettingsItemsAdapter;
import com.weldalia.shellynb.adapters.SettingsItemsAdapter.ProfileItemViewType;
import com.weldalia.shellynb.fragments.DeviceInfoFragment;
import com.weldalia.shellynb.items.SettingsItem;
import com.weldalia.shellynb.items.ShellyDevice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home screen's rooms and device cards, and the device screens reached from them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class HomeTest {
    private static final String PASSWORD = "Secret123";
    /**
     * Set by logIn and sent by api; null until logIn has run.
     */
    private String token;

    @After
    public void finish() {
        StandIn.closeAll();
    }

    @Test
    public void homeShowsReadingsAndAddsRenamesPicksAndDeletesRooms() throws Exception {
        String email = StandIn.newAccount(PASSWORD);
        logIn(email);
        sensor("a1b2c3", "Kitchen sensor", room("Kitchen"));
        StandIn.report("a1b2c3", "tmp", "23", "hum", "41", "bat", "90");
        MainActivity main = launch(email);
        // The home screen is reached through the fragment tagged "mHF"; the grid, room selector
        // and rename field all live in its view.
        View home = main.getSupportFragmentManager().findFragmentByTag("mHF").getView();
        GridView grid = home.findViewById(R.id.list);
        TextView selector = home.findViewById(R.id.roomSelector);
        EditText editor = home.findViewById(R.id.etRenameRoom);

        // The grid fills after launch, so the test waits for the reading before checking anything.
        StandIn.await(() -> Steps.find(grid, "23°C") != null);
        assertNotNull(Steps.find(grid, "Kitchen sensor"));
        assertNotNull(Steps.find(grid, "41%"));
        // The selector counts rooms; so far there is one, Kitchen.
        assertEquals("Rooms (1)", selector.getText().toString());

        // With all rooms shown, the rename button offers a name for a new room. The list ends with
        // one room after the later delete, so a second room beside Kitchen is made here.
        home.findViewById(R.id.roomRename).performClick();
        settle();
        assertEquals("New room 2", editor.getText().toString());
        editor.setText("Bedroom");
        // Pressing GO submits the name, and the selector then shows the new room with zero
        // devices.
        editor.onEditorAction(EditorInfo.IME_ACTION_GO);
        StandIn.await(() -> selector.getText().toString().equals("Bedroom (0)"));
        settle();

        home.findViewById(R.id.roomRename).performClick();
        settle();
        editor.setText("Guest room");
        // Kept so the wait can tell a new toast from the old one by identity, whatever its text.
        Toast before = ShadowToast.getLatestToast();
        editor.onEditorAction(EditorInfo.IME_ACTION_GO);
        StandIn.await(() -> ShadowToast.getLatestToast() != before);
        assertEquals("Room renamed", ShadowToast.getTextOfLatestToast());
        assertEquals("Guest room (0)", selector.getText().toString());
        assertTrue(api("/interface/room/list/").toString().contains("\"Guest room\""));
        settle();

        selector.performClick();
        settle();
        // Picking Kitchen shows its one sensor in the grid.
        tapRow(home.findViewById(R.id.roomList), "Kitchen (1)");
        assertEquals("Kitchen (1)", selector.getText().toString());
        Steps.sees(grid, "Kitchen sensor");

        selector.performClick();
        settle();
        tapRow(home.findViewById(R.id.roomList), "Guest room (0)");
        // An empty room leaves the grid with no items and shows the no-devices text instead.
        StandIn.await(() -> grid.getAdapter().getCount() == 0);
        assertEquals(main.getString(R.string.error_No_devices_in_this_room),
                ((TextView) home.findViewById(R.id.introText)).getText().toString());

        // With a room selected, the first tap opens the name field and the second asks to delete
        // the room. Confirming leaves Kitchen as the only room, both on screen and on the server.
        home.findViewById(R.id.roomRename).performClick();
        settle();
        home.findViewById(R.id.roomRename).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> "Room deleted".equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertEquals("Rooms (1)", selector.getText().toString());
        assertEquals(1, api("/interface/room/list/").getJSONObject("rooms").length());
    }

    @Test
    public void scannedCodeAddsDeviceAndForeignCodeIsRefused() throws Exception {
        String email = StandIn.newAccount(PASSWORD);
        logIn(email);
        room("Hall");
        MainActivity main = launch(email);

        // Without the storage permission, both are asked for in one request, and the camera's grant starts the scanner.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.findViewById(R.id.headerAddDeviceButton).performClick();
        // The permissions the add button asked for, in request order.
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked));
        // Answering request code 1003 with the camera granted and storage denied still starts the
        // scanner, as the next started activity shows.
        main.onRequestPermissionsResult(1003, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNotNull(shadowOf(main).getNextStartedActivityForResult());

        // The code's second field holds the device id in decimal: 1234567 is 12d687 in hex, the id
        // the add screen shows.
        scan(main, "HT1NB 1234567 abc");
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("mADF") != null);
        View add = main.getSupportFragmentManager().findFragmentByTag("mADF").getView();
        assertEquals("12d687", ((TextView) add.findViewById(R.id.deviceId)).getText().toString());
        ((EditText) add.findViewById(R.id.nameDevice)).setText("Porch sensor");
        add.findViewById(R.id.roomSelector).performClick();
        settle();
        // The room chooser lives in the activity, beside tvChooseRoom, not in the add screen;
        // picking Hall sets the new device's room.
        tapRow(((View) main.findViewById(R.id.tvChooseRoom).getParent()).findViewById(R.id.roomList), "Hall (0)");
        add.findViewById(R.id.save).performClick();
        // Saving moves on to the device info screen.
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("mDIF") != null);

        main.onBackPressed();
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("mHF") != null);
        View home = main.getSupportFragmentManager().findFragmentByTag("mHF").getView();
        StandIn.await(() -> Steps.find(home.findViewById(R.id.list), "Porch sensor") != null);
        assertNotNull(Steps.find(home.findViewById(R.id.list), "Hall"));
        // The server keeps the chosen name, and the room by its name.
        JSONObject device = api("/interface/device/list/").getJSONObject("devices").getJSONObject("12d687");
        assertEquals("Porch sensor", device.getString("name"));
        assertEquals("Hall", device.getString("room_name"));

        scan(main, "XYZ 1 2");
        // A code that does not fit gets a dialog titled with the not-a-shelly-code text.
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.label_Not_a_shelly_code), shadowOf(refused).getTitle().toString());

        // A sensor in another account is not available: the screen stays usable, without the add screen.
        String taken = Steps.addSensor(StandIn.newAccount(PASSWORD), PASSWORD, "Neighbour's sensor", "Flat");
        // Long.parseLong(taken, 16) turns the hex id into the decimal form a code carries, as with
        // 1234567 above.
        scan(main, "HT1NB " + Long.parseLong(taken, 16) + " abc");
        // Waits for the loading overlay to go before checking that no add screen opened.
        StandIn.await(() -> !main.findViewById(R.id.rlLoading).isShown());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("mADF"));
    }

    @Test
    public void deviceInfoChartsStatisticsOfTheChosenPeriod() throws Exception {
        String email = StandIn.newAccount(PASSWORD);
        logIn(email);
        sensor("d4e5f6", "Cellar sensor", room("Cellar"));
        // Times are in whole seconds, the unit the reports' t field carries.
        long now = System.currentTimeMillis() / 1000;
        // Three days old, so this reading falls outside the day chart but inside the week chart.
        StandIn.report("d4e5f6", "t", "" + (now - 3 * 86400), "tmp", "18", "hum", "60");
        StandIn.report("d4e5f6", "t", "" + (now - 7200), "tmp", "22", "hum", "50");
        StandIn.report("d4e5f6", "t", "" + (now - 3600), "tmp", "20", "hum", "40", "bat", "80");
        MainActivity main = launch(email);

        View info = openCard(main, "Cellar sensor");
        // The current values come from the newest report, an hour old.
        StandIn.await(() -> "40%".equals(((TextView) info.findViewById(R.id.tvHumidity)).getText().toString()));
        assertEquals("20°C", ((TextView) info.findViewById(R.id.tvDeviceTemperature)).getText().toString());
        LineChart temperature = info.findViewById(R.id.mpChartTemperature);
        LineChart humidity = info.findViewById(R.id.mpChartHumidity);
        StandIn.await(() -> humidity.getData() != null);
        // The day chart has 24 points and hours without readings hold 0, so nonZero leaves just
        // the readings from two hours and one hour ago, oldest first.
        assertEquals(24, values(humidity, 0).size());
        assertEquals(List.of(50f, 40f), nonZero(values(humidity, 0)));
        assertEquals(List.of(22f, 20f), nonZero(values(temperature, 0)));

        GridView periods = info.findViewById(R.id.chartPeriodSelector);
        View week = Steps.find(periods, "Week");
        // Choosing Week replaces the chart data with seven points.
        periods.performItemClick(week, periods.getPositionForView(week), 0);
        StandIn.await(() -> values(humidity, 0).size() == 7);
        // The three-day-old reading lands at index 3, and both temperature data sets hold 18
        // there.
        assertEquals(60f, values(humidity, 0).get(3), 0.01f);
        assertEquals(18f, values(temperature, 0).get(3), 0.01f);
        assertEquals(18f, values(temperature, 1).get(3), 0.01f);
    }

    @Test
    public void deviceSettingsChangeWhatTheServerKeepsAndDeleteTheDevice() throws Exception {
        String email = StandIn.newAccount(PASSWORD);
        logIn(email);
        sensor("abc123", "Office sensor", room("Office"));
        room("Attic");
        StandIn.report("abc123", "tmp", "21", "hum", "45", "bat", "70");
        MainActivity main = launch(email);
        openCard(main, "Office sensor");
        main.findViewById(R.id.headerMenuButton).performClick();
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("mDS") != null);
        RecyclerView settings = main.getSupportFragmentManager().findFragmentByTag("mDS").getView().findViewById(R.id.list);
        // The same chooser list in the activity serves the room picker and every value picker
        // below.
        RecyclerView chooser = ((View) main.findViewById(R.id.tvChooseRoom).getParent()).findViewById(R.id.roomList);

        tapSetting(settings, "Device name");
        android.app.Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.etInput)).setText("Desk sensor");
        input.findViewById(R.id.btnOK).performClick();
        StandIn.await(() -> Steps.find(settings, "Desk sensor") != null);
        // The text dialog's cancel action runs once on Cancel, and not after OK.
        int[] canceled = {0};
        main.showTextInput("Name", "Desk", text -> { }, () -> canceled[0]++);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        main.showTextInput("Name", "Desk", text -> { }, () -> canceled[0]++);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        StandIn.await(() -> true);
        // The count is one, from Cancel; pressing OK did not run the cancel action.
        assertEquals(1, canceled[0]);
        tapSetting(settings, "Room the device is in");
        tapRow(chooser, "Attic (0)");
        StandIn.await(() -> Steps.find(settings, "Attic") != null);
        tapSetting(settings, "Use Fahrenheit");
        // The Fahrenheit switch is kept as "F" under sensors.temperature_unit.
        keeps("sensors.temperature_unit", "F");
        tapSetting(settings, "Temperature threshold");
        tapRow(chooser, "2.0");
        keeps("sensors.temperature_threshold", "2.0");
        tapSetting(settings, "Humidity threshold");
        // The first tap on the humidity threshold row leaves the server keeping 0.0; the second
        // tap opens the chooser, where 5.0 is picked.
        keeps("sensors.humidity_threshold", "0.0");
        tapSetting(settings, "Humidity threshold");
        tapRow(chooser, "5.0");
        keeps("sensors.humidity_threshold", "5.0");
        tapSetting(settings, "Temperature offset");
        tapRow(chooser, "1.5");
        keeps("temperature_offset", "1.5");
        tapSetting(settings, "Humidity offset");
        tapRow(chooser, "-3.0");
        keeps("humidity_offset", "-3.0");
        // Checked again after the humidity offset changed, to show that change left the
        // temperature offset as it was.
        assertEquals("1.5", setting("temperature_offset"));
        tapSetting(settings, "External power supply");
        // The power switch is kept as "1".
        keeps("external_power", "1");
        JSONObject device = api("/interface/device/list/").getJSONObject("devices").getJSONObject("abc123");
        assertEquals("Desk sensor", device.getString("name"));
        assertEquals("Attic", device.getString("room_name"));

        tapSetting(settings, "Delete device");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("mHF") != null);
        // After the confirmed delete the app is back on home, and both the server's device list
        // and the grid are empty.
        assertEquals(0, api("/interface/device/list/").getJSONObject("devices").length());
        View home = main.getSupportFragmentManager().findFragmentByTag("mHF").getView();
        assertEquals(0, ((GridView) home.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void refusedChangesAndAStatusWithoutTimeLeaveTheScreensUsable() throws Exception {
        String email = StandIn.newAccount(PASSWORD);
        logIn(email);
        sensor("f10d01", "Sump sensor", room("Cellar"), "FL1NB");
        // The id is kept so the room can be deleted on the server while the app still shows it.
        int spare = room("Spare");
        StandIn.report("f10d01", "flood", "0", "bat", "90");
        MainActivity main = launch(email);
        View home = main.getSupportFragmentManager().findFragmentByTag("mHF").getView();
        TextView selector = home.findViewById(R.id.roomSelector);
        EditText editor = home.findViewById(R.id.etRenameRoom);

        // The room went away meanwhile: the rename fails and the room keeps its name.
        selector.performClick();
        settle();
        tapRow(home.findViewById(R.id.roomList), "Spare (0)");
        // Deleted on the server only, so the app still has Spare selected.
        api("/interface/room/delete", "id", "" + spare);
        home.findViewById(R.id.roomRename).performClick();
        settle();
        editor.setText("Guest room");
        editor.onEditorAction(EditorInfo.IME_ACTION_GO);
        // Waits for the rename request to end.
        StandIn.await(() -> !main.findViewById(R.id.rlLoading).isShown());
        settle();
        assertEquals("Spare (0)", selector.getText().toString());
        // The failure is reported in an alert, and the selector keeps the old name.
        assertEquals("This room is not in your account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        home.findViewById(R.id.roomReset).performClick();
        settle();

        // A flood in a status that lacks its time is still shown.
        View info = openCard(main, "Sump sensor");
        TextView flood = info.findViewById(R.id.tvFlood);
        // The first status, from the flood 0 report, shows no flood.
        StandIn.await(() -> main.getString(R.string.label_No_flood).equals(flood.getText().toString()));
        ((DeviceInfoFragment) main.getSupportFragmentManager().findFragmentByTag("mDIF"))
                .setDeviceInfo(new JSONObject().put("online", true).put("flood", true));
        // The status handed straight to the fragment has online and flood but no time field, and
        // the flood text still switches.
        assertEquals(main.getString(R.string.label_Flood_detected_), flood.getText().toString());

        // The device went away meanwhile: the deletion fails and the settings stay.
        main.findViewById(R.id.headerMenuButton).performClick();
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("mDS") != null);
        RecyclerView settings = main.getSupportFragmentManager().findFragmentByTag("mDS").getView().findViewById(R.id.list);
        // The device is removed on the server before the app's own delete, so that delete fails.
        api("/device/delete/?id=f10d01");
        tapSetting(settings, "Delete device");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(); // the dialog hands its button's tap on through the main looper
        StandIn.await(() -> !main.findViewById(R.id.rlLoading).isShown());
        // The settings screen stays open after the failed delete.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("mDS"));
    }

    @Test
    public void rowsShowTheirOwnItemAlsoWhenRecycled() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A bare RecyclerView with a linear layout manager serves as the parent for creating
        // holders, without any activity.
        RecyclerView parent = new RecyclerView(app);
        parent.setLayoutManager(new LinearLayoutManager(app));

        // A saved device whose type has no card layout gets an empty card.
        DashboardItemsAdapter cards = new DashboardItemsAdapter(List.of(new ShellyDevice(new JSONObject().put("id", "ab12").put("name", "Old"))));
        cards.setContext(app);
        // Creating a card for an item that has no type must still give a view.
        assertNotNull(cards.getView(0, null, parent));

        SettingsItemsAdapter rows = new SettingsItemsAdapter();
        rows.addItem(new SettingsItem().setItemType(ProfileItemViewType.SEEKBAR).setMaxValue(30).setStepValue(0.5f).setValueOffset(5).setValue(10));
        rows.addItem(new SettingsItem().setItemType(ProfileItemViewType.SEEKBAR).setMaxValue(100).setStepValue(1).setValueOffset(0).setValue(50));
        rows.addItem(new SettingsItem().setItemType(ProfileItemViewType.INPUT_NUMBER).setStringValue("12"));
        // One seekbar holder is bound first to item 0 (max 30, step 0.5, offset 5, value 10) and
        // then to item 1.
        SettingsItemsAdapter.ProfileSettingsViewHolder slider = rows.onCreateViewHolder(parent, rows.getItemViewType(0));
        rows.onBindViewHolder(slider, 0);
        rows.onBindViewHolder(slider, 1);
        // After the holder is rebound, item 1 still holds 50, so nothing from item 0's step or
        // offset was written into it.
        assertEquals(50f, rows.getItems().get(1).getValue(), 0f);
        SettingsItemsAdapter.ProfileSettingsViewHolder number = rows.onCreateViewHolder(parent, rows.getItemViewType(2));
        rows.onBindViewHolder(number, 2);
        // An INPUT_NUMBER row asks for a number keyboard.
        assertEquals(InputType.TYPE_CLASS_NUMBER, number.mValue.getInputType());
    }

    // ---- helpers ----

    /** Taps a settings row by its title: its switch or button if it has one, else the row. */
    private static void tapSetting(RecyclerView list, String title) {
        StandIn.await(() -> Steps.find(list, title) != null);
        TextView t = Steps.find(list, title);
        View row = t;
        while (row.getParent() != list) row = (View) row.getParent();
        View toggle = row.findViewById(R.id.profileItemSwitch), button = row.findViewById(R.id.profileItemButton);
        (toggle != null ? toggle : button != null ? button : t.hasOnClickListeners() ? t : row).performClick();
        settle();
    }

    /** Waits until the server keeps value as the settings test's sensor setting key. */
    private void keeps(String key, String value) {
        try {
            // Polls the server until it keeps the expected value.
            StandIn.await(() -> value.equals(setting(key)));
        } catch (AssertionError e) {
            // The message names the key and what the server holds instead, for example
            // "humidity_offset is -2.0 on the server, not -3.0".
            throw new AssertionError(key + " is " + setting(key) + " on the server, not " + value);
        }
    }

    /** A setting that the server keeps for the settings test's sensor, as text; "sensors.x" for a sensor setting. */
    private String setting(String key) {
        try {
            JSONObject kept = api("/device/settings/?id=abc123").getJSONObject("device_settings");
            // "sensors." is 8 characters, so "sensors.temperature_unit" reads temperature_unit
            // inside the sensors object, while other keys read the top level. optString gives ""
            // for a missing key.
            return key.startsWith("sensors.") ? kept.getJSONObject("sensors").optString(key.substring(8)) : kept.optString(key);
        } catch (Exception e) {
            // Wrapped so that the lambda in keeps, which cannot throw checked exceptions, can call
            // this method.
            throw new AssertionError(e);
        }
    }

    /** Opens a device's info screen from its card on home; returns the screen. */
    private static View openCard(MainActivity main, String name) {
        GridView grid = main.getSupportFragmentManager().findFragmentByTag("mHF").getView().findViewById(R.id.list);
        StandIn.await(() -> Steps.find(grid, name) != null);
        // The child's index is passed as the position to performItemClick.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (Steps.find(grid.getChildAt(i), name) != null) {
                grid.performItemClick(grid.getChildAt(i), i, 0);
                break;
            }
        }
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("mDIF") != null);
        return main.getSupportFragmentManager().findFragmentByTag("mDIF").getView();
    }

    /** The y values of one data set of a chart, in order. */
    private static List<Float> values(LineChart chart, int set) {
        List<Float> ys = new ArrayList<>();
        for (Entry e : chart.getData().getDataSets().get(set).getEntries()) ys.add(e.getY());
        return ys;
    }

    private static List<Float> nonZero(List<Float> ys) {
        List<Float> kept = new ArrayList<>(ys);
        // Drops every 0 value, so only the slots that got readings are compared.
        kept.removeIf(y -> y == 0f);
        return kept;
    }

    /** Opens the scanner from the header's add button and hands back what it read, as the scanner does. */
    private static void scan(MainActivity main, String contents) {
        // Both permissions are granted up front, so the button starts the scanner without asking.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.headerAddDeviceButton).performClick();
        Intent scanner = shadowOf(main).getNextStartedActivityForResult().intent;
        // Hands the scanned text back under the "SCAN_RESULT" extra, as a scanner's result.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        StandIn.await(() -> true);
    }

    private MainActivity launch(String email) throws Exception {
        return StandIn.launchSignedIn(email, PASSWORD).get();
    }

    /** Lets animations and layout passes run. */
    private static void settle() {
        // Advances the main looper by 600 ms of time, running whatever falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** Clicks the row of a list that shows text. */
    private static void tapRow(RecyclerView list, String text) {
        StandIn.await(() -> Steps.find(list, text) != null);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Steps.find(list.getChildAt(i), text) != null) {
                // Clicks the first child showing the text, so the row must already be laid out.
                list.getChildAt(i).performClick();
                break;
            }
        }
        settle();
    }

    private void logIn(String email) throws Exception {
        // Must run before room, sensor or api, which send this token.
        token = Steps.logIn(email, PASSWORD);
    }

    /** Makes a room as the home screen does; returns its id. */
    private int room(String name) throws Exception {
        // The new room's id is read from "room_id".
        return api("/interface/room/save", "data", new JSONObject().put("name", name).toString()).getInt("room_id");
    }

    /** Puts a sensor on the account as the add-device screen does. */
    private void sensor(String id, String name, int room) throws Exception {
        sensor(id, name, room, "HT1NB");
    }

    private void sensor(String id, String name, int room, String type) throws Exception {
        // Two steps: the id is first added to the account, then bulk_add gives it a name, type,
        // category and room, with the room id sent as a string.
        api("/device/add_nb/?id=" + id);
        api("/interface/device/bulk_add", "devices_data", new JSONObject().put(id, new JSONObject().put("id", id)
                .put("name", name).put("type", type).put("category", "sensor").put("room_id", "" + room)).toString());
    }

    /** A request to the stand-in server as the app makes it once logged in; returns its data. */
    private JSONObject api(String path, String... form) throws Exception {
        // form holds names and values in turn, as in the calls above.
        return Steps.api(token, path, form);
    }
}
