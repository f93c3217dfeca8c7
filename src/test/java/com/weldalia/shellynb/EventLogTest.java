/*
 * Checks the event log tab. Reported readings appear as entries with device name, room, additional
 * value and battery, and tapping an entry opens that device's screen. A row holder reused across a
 * flood sensor and a temperature sensor must show each one's own values. All data is prepared
 * through StandIn and Steps before the activity is launched signed in.
 */
package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.EventLogAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    @After
    public void closeApp() {
        StandIn.closeAll();
    }

    @Test
    public void reportsShowAsEntriesThatOpenTheirDevice() throws Exception {
        String email = StandIn.newAccount("Secret123");
        String id = Steps.addSensor(email, "Secret123", "Fridge", "Kitchen");
        StandIn.report(id, "tmp", "23.5", "hum", "45", "bat", "88");
        MainActivity main = StandIn.launchSignedIn(email, "Secret123").get();
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.mmEventLog);
        View log = main.findViewById(R.id.mainFragmentHolder);

        // The row of the 23.5 reading carries name and room together, the humidity as its
        // additional value, and the battery level.
        View latest = Steps.row(log, "23.5°C");
        assertEquals("Fridge [Kitchen]", latest.<TextView>findViewById(R.id.eventDeviceName).getText().toString());
        assertEquals("45%", latest.<TextView>findViewById(R.id.eventAdditional).getText().toString());
        assertEquals("88%", latest.<TextView>findViewById(R.id.eventBattery).getText().toString());
        // The log also holds an entry at 21.0°C besides the one reported in this test.
        Steps.sees(log, "21.0°C");

        Steps.tap(log, "23.5°C");
        // The device screen counts as open once its alarm icon exists.
        StandIn.await(() -> main.findViewById(R.id.ivAlarm) != null);
        assertEquals("Fridge", main.<TextView>findViewById(R.id.deviceName).getText().toString());
    }

    @Test
    public void aRowRecycledFromAFloodShowsTheSensorsReadings() throws Exception {
        String email = StandIn.newAccount("Secret123");
        Steps.addSensor(email, "Secret123", "Fridge", "Kitchen");
        String token = Steps.logIn(email, "Secret123");
        Steps.api(token, "/device/add_nb/", "id", "f10d02");
        Steps.api(token, "/interface/device/bulk_add", "devices_data", new JSONObject().put("f10d02", new JSONObject()
                .put("id", "f10d02").put("name", "Sump").put("type", "FL1NB").put("category", "sensor")).toString());
        StandIn.report("f10d02", "flood", "1", "bat", "80");
        MainActivity main = StandIn.launchSignedIn(email, "Secret123").get();
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.mmEventLog);
        // The list is reached as the parent of the flood entry's row.
        RecyclerView list = (RecyclerView) Steps.row(main.findViewById(R.id.mainFragmentHolder), "Flood detected!").getParent();

        EventLogAdapter adapter = (EventLogAdapter) list.getAdapter();
        // A single holder is created and bound to each position in turn, as a recycled view would
        // be.
        EventLogAdapter.EventLogItemsViewHolder holder = adapter.onCreateViewHolder(list, 0);
        int flood = -1, sensor = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.onBindViewHolder(holder, i);
            // Rows whose name starts with Sump belong to the flood sensor; any other row counts as
            // the temperature sensor's, and the last such index is kept.
            if (holder.eventDeviceName.getText().toString().startsWith("Sump")) flood = i; else sensor = i;
        }
        // Binding the flood row and then a sensor row into the same holder checks that nothing the
        // flood binding set stays behind. The temperature must be visible again, and the
        // additional text must show 40% in the primary text colour.
        adapter.onBindViewHolder(holder, flood);
        adapter.onBindViewHolder(holder, sensor);
        assertEquals(View.VISIBLE, holder.eventTemperature.getVisibility());
        assertEquals("40%", holder.eventAdditional.getText().toString());
        assertEquals(main.getColor(R.color.primaryTextColour), holder.eventAdditional.getCurrentTextColor());
    }
}
