/*
 * Runs Utils' helpers under Robolectric so an Android context exists. It checks the email and
 * password rules on passing and failing samples, a time-zone conversion, a switch of the app's
 * language and back, and temperature conversion.
 */
package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weldalia.shellynb.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void emailNeedsNameAtDomainDotSuffix() {
        // A plus tag, a dot in the name and a subdomain are all accepted. Each false sample lacks
        // one piece: the dot in the domain, the name, the @ or the suffix after the last dot.
        assertTrue(Utils.checkValidEmail("user.name+tag@mail.example.com"));
        assertFalse(Utils.checkValidEmail("user@example"));
        assertFalse(Utils.checkValidEmail("@example.com"));
        assertFalse(Utils.checkValidEmail("user.example.com"));
        assertFalse(Utils.checkValidEmail("user@example."));
    }

    @Test
    public void passwordNeedsSixCharactersWithDigitLowerUpperAndSymbol() {
        // Each false sample breaks one rule the passing one keeps: five characters, no digit, no
        // lowercase-free mix (lowercase only), no lowercase, no symbol. The last one has all four
        // kinds and still fails, because it holds a space.
        assertTrue(Utils.isPasswordGoodEnough("Abc1#x"));
        assertFalse(Utils.isPasswordGoodEnough("Ab1#x"));
        assertFalse(Utils.isPasswordGoodEnough("Abcd#x"));
        assertFalse(Utils.isPasswordGoodEnough("abc1#x"));
        assertFalse(Utils.isPasswordGoodEnough("ABC1#X"));
        assertFalse(Utils.isPasswordGoodEnough("Abc123"));
        assertFalse(Utils.isPasswordGoodEnough("Abc1# x"));
    }

    @Test
    public void aTimeMovesFromItsZoneToTheUsersZone() {
        // Kolkata is UTC+5:30 and Tokyo UTC+9, so 10:00 moves forward 3:30 to 13:30. Neither zone
        // uses daylight saving, so the date does not change the result.
        Calendar tokyo = Utils.convertTimeZone("2026-12-13 10:00:00", "yyyy-MM-dd HH:mm:ss", "Asia/Kolkata", "Asia/Tokyo");
        assertEquals("13:30", new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(tokyo.getTime()));
    }

    @Test
    public void aLocaleChangesTheLanguageOfTheTexts() {
        Context app = RuntimeEnvironment.getApplication();
        Utils.changeLanguage(app, new Locale("bg"));
        assertEquals("Профил", app.getString(R.string.layout_menu_Profile));
        // Switching back to English shows the change works in both directions, not only away from
        // the default texts.
        Utils.changeLanguage(app, Locale.ENGLISH);
        assertEquals("Profile", app.getString(R.string.layout_menu_Profile));
    }

    @Test
    public void temperatureConvertsBetweenCelsiusAndFahrenheitOnly() {
        // 20 °C gives 20 × 9/5 + 32 = 68 °F, and 50 °F gives (50 − 32) × 5/9 = 10 °C.
        assertEquals(68f, Utils.convertTemperature(20f, "C", "F"), 0.001f);
        assertEquals(10f, Utils.convertTemperature(50f, "F", "C"), 0.001f);
        // The same unit, or a unit other than C and F, returns the value untouched, so these
        // checks allow no rounding at all.
        assertEquals(21.5f, Utils.convertTemperature(21.5f, "F", "F"), 0f);
        assertEquals(21.5f, Utils.convertTemperature(21.5f, "C", "K"), 0f);
    }
}
