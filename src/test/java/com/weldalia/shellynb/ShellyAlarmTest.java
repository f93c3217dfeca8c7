/*
 * Round-trips ShellyAlarm through the scene JSON built from the app's alarm_scene_template.json
 * asset. toJson writes every setter's value into that template, and the JSONObject constructor
 * reads each value back. Thresholds left unset are omitted from the scene. A scene with no
 * schedule part reads as every day, all day long.
 */
package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldalia.shellynb.items.ShellyAlarm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ShellyAlarmTest {

    @Test
    public void filledTemplateParsesBackToEveryValue() throws Exception {
        // The quotes and the backslash in the texts check that they survive being written into the
        // template string and parsed back.
        JSONObject scene = new ShellyAlarm().setAlarmID("17").setAlarmName("Cellar \"A\"").setEnabled(true)
                .setMessageText("Too cold\\wet \"now\"").setRoomID(4).setRoomName("Cellar").setDeviceID("a1b2c3")
                .setMinTemperature(-5).setMaxTemperature(30).setMinHumidity(20.5f).setMaxHumidity(80)
                .setDaysEnabled(new String[] {"1", "3", "5"}).setValidityStart("08:30").setValidityDuration(90)
                .toJson(template());
        assertEquals("a1b2c3", scene.getJSONObject("_meta").getString("_nb_app_device_id"));
        // The first threshold condition reads the tmp resource.
        assertEquals("10597059:0:tmp", thresholds(scene).getJSONObject(0).getJSONArray("and").getJSONObject(0).getString("rr"));

        ShellyAlarm back = new ShellyAlarm(scene);
        assertEquals("17", back.getAlarmID());
        assertEquals("Cellar \"A\"", back.getAlarmName());
        assertTrue(back.isEnabled());
        assertEquals("Too cold\\wet \"now\"", back.getMessageText());
        assertEquals(4, back.getRoomID());
        assertEquals("Cellar", back.getRoomName());
        assertEquals("a1b2c3", back.getDeviceID());
        assertEquals(-5f, back.getMinTemperature(), 0);
        assertEquals(30f, back.getMaxTemperature(), 0);
        assertEquals(20.5f, back.getMinHumidity(), 0);
        assertEquals(80f, back.getMaxHumidity(), 0);
        // The days set as an array come back joined by single spaces.
        assertEquals("1 3 5", back.getDaysEnabled());
        assertEquals("08:30", back.getValidityStart());
        assertEquals(90, back.getValidityDuration());
        // The end is derived: 08:30 plus 90 minutes gives 10:00.
        assertEquals("10:00", back.getValidityEnd());
    }

    @Test
    public void unsetThresholdsAreLeftOutAndARuleWithoutScheduleHoldsAlways() throws Exception {
        JSONObject humidOnly = new ShellyAlarm().setDeviceID("ff").setMaxHumidity(70).toJson(template());
        // Only the maximum humidity was set, so exactly one threshold condition is written.
        assertEquals(1, thresholds(humidOnly).length());
        ShellyAlarm back = new ShellyAlarm(humidOnly);
        assertEquals(70f, back.getMaxHumidity(), 0);
        assertFalse(back.hasMinHumidity() || back.hasMinTemperature() || back.hasMaxTemperature());

        // A hand-written scene whose thresholds sit in an or list under if, with no schedule part.
        ShellyAlarm always = new ShellyAlarm(new JSONObject("{\"_enabled\":false,\"_id\":\"9\",\"if\":{\"or\":["
                + "{\"and\":[{\"rr\":\"255:0:hum\",\"thsop\":\"lt\",\"thsval\":15}]},"
                + "{\"and\":[{\"rr\":\"255:0:tmp\",\"thsop\":\"gt\",\"thsval\":28}]}]},"
                + "\"do\":[{\"msg\":\"Check\"}],\"_meta\":{\"name\":\"Plain\",\"room\":1,\"roomn\":\"Hall\",\"_nb_app\":\"ff\"}}"));
        // An lt condition on hum reads as the minimum humidity, 15, and a gt condition on tmp as
        // the maximum temperature, 28.
        assertEquals(15f, always.getMinHumidity(), 0);
        assertEquals(28f, always.getMaxTemperature(), 0);
        assertFalse(always.hasMaxHumidity() || always.hasMinTemperature() || always.isEnabled());
        // Without a schedule, the rule holds on all seven days, from 00:00 for 1440 minutes, which
        // is a whole day.
        assertEquals("1 2 3 4 5 6 7", always.getDaysEnabled());
        assertEquals("00:00", always.getValidityStart());
        assertEquals(1440, always.getValidityDuration());
    }

    private static JSONArray thresholds(JSONObject scene) throws Exception {
        // In a scene from the template, the thresholds are the or list in the second entry of the
        // if/and list.
        return scene.getJSONObject("if").getJSONArray("and").getJSONObject(1).getJSONArray("or");
    }

    private static String template() throws Exception {
        // toJson takes the template as text, so the asset is read whole and decoded as UTF-8.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("json/alarm_scene_template.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
