package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.weldalia.shellynb.activities.MainActivity;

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

        View latest = Steps.row(log, "23.5°C");
        assertEquals("Fridge [Kitchen]", latest.<TextView>findViewById(R.id.eventDeviceName).getText().toString());
        assertEquals("45%", latest.<TextView>findViewById(R.id.eventAdditional).getText().toString());
        assertEquals("88%", latest.<TextView>findViewById(R.id.eventBattery).getText().toString());
        Steps.sees(log, "21.0°C");

        Steps.tap(log, "23.5°C");
        StandIn.await(() -> main.findViewById(R.id.ivAlarm) != null);
        assertEquals("Fridge", main.<TextView>findViewById(R.id.deviceName).getText().toString());
    }
}
