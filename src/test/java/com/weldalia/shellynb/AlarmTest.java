/*
 * Drives one alarm through its life on a signed-in account that has a single sensor. The test
 * opens the alarm list from the device screen and creates an alarm with a high temperature value,
 * a message and an overnight time window. It then edits the alarm to add a humidity value,
 * switches it off and deletes it, checking the list after each step and the server's /scene/list
 * data for the window. The fields main and screen are set at the start of the test and every
 * helper reads them, so the helpers only work after that point.
 */
package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.github.angads25.toggle.widget.LabeledSwitch;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.StringValuesAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AlarmTest {
    private MainActivity main;
    private View screen;

    @After
    public void closeApp() {
        StandIn.closeAll();
    }

    @Test
    public void alarmsAreCreatedEditedSwitchedAndDeleted() throws Exception {
        String email = StandIn.newAccount("Secret123");
        Steps.addSensor(email, "Secret123", "Fridge", "Kitchen");
        main = StandIn.launchSignedIn(email, "Secret123").get();
        screen = main.findViewById(R.id.mainFragmentHolder);
        Steps.tap(screen, "Fridge");
        StandIn.await(() -> main.findViewById(R.id.ivAlarm) != null);
        main.findViewById(R.id.ivAlarm).performClick();
        // Runs the pending fragment transaction now, so the alarm screen's views exist before
        // btnAddAlarm is looked up.
        main.getSupportFragmentManager().executePendingTransactions();

        main.findViewById(R.id.btnAddAlarm).performClick(); // before the list has arrived
        pick(R.string.label_Alert_high_temperature_value, "25.0");
        Steps.tap(screen, main.getString(R.string.label_Set_message));
        Dialog input = ShadowDialog.getLatestDialog();
        input.<EditText>findViewById(R.id.etInput).setText("Too warm");
        input.findViewById(R.id.btnOK).performClick();
        // A window across midnight lasts eight hours.
        Steps.tap(screen, main.getString(R.string.label_Alarm_time_interval));
        // The first pick sets the window's start and the second its end.
        setTime(22, 0);
        setTime(6, 0);
        Steps.sees(screen, "22:00 - 06:00");
        Steps.tap(screen, main.getString(R.string.button_Save));
        Steps.sees(screen, main.getString(R.string.title_Alarms__s__s, "Fridge", "Kitchen"));
        assertTrue(alarmSwitch().isOn());
        // The label has four value slots; "--" marks a slot with nothing picked, so only the high
        // temperature, in the second slot, is filled.
        Steps.sees(screen, "Too warm\n" + main.getString(R.string.label_Alarm_values, "--", "25°", "--", "--"));
        // From 22:00 to midnight is 2 hours, plus 6 hours to 06:00, giving 8 × 60 = 480 minutes,
        // which the server's scene data carries as "dur".
        assertTrue(Steps.api(Steps.logIn(email, "Secret123"), "/scene/list").toString().contains("\"dur\":480"));

        Steps.tap(screen, "Alarm 1");
        pick(R.string.label_Alert_high_humidity_value, "60.0");
        Steps.tap(screen, main.getString(R.string.button_Save));
        // The humidity pick fills the fourth slot with 60%, while the message and temperature from
        // before remain.
        Steps.sees(screen, "Too warm\n" + main.getString(R.string.label_Alarm_values, "--", "25°", "--", "60%"));

        alarmSwitch().performClick();
        // The switch change is confirmed by a toast naming the alarm, and waiting for it makes
        // sure the change was handled before the list is left.
        StandIn.await(() -> main.getString(R.string.label_Alarm__s_disabled, "Alarm 1").equals(ShadowToast.getTextOfLatestToast()));
        main.onBackPressed();
        // Reopening reads the alarm list again, so the switch state checked next comes from the
        // reloaded list, not from the tapped widget.
        openAlarmList();
        assertFalse(alarmSwitch().isOn());

        Steps.tap(screen, "Alarm 1");
        Steps.tap(screen, main.getString(R.string.button_Delete_alarm));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(this::alarmListShown);
        assertNull(Steps.find(screen, "Alarm 1"));
        // After the only alarm is deleted no row reads "Alarm 1", yet the adapter still counts one
        // item.
        assertEquals(1, main.<RecyclerView>findViewById(R.id.rvAlarms).getAdapter().getItemCount());
    }

    /** Taps the device info's alarm icon and waits for the list the app reads from /scene/list. */
    private void openAlarmList() {
        StandIn.await(() -> main.findViewById(R.id.ivAlarm) != null);
        main.findViewById(R.id.ivAlarm).performClick();
        StandIn.await(this::alarmListShown);
    }

    private boolean alarmListShown() {
        return main.findViewById(R.id.btnAddAlarm) != null && main.<RecyclerView>findViewById(R.id.rvAlarms).getAdapter() != null;
    }

    /** Sets the open time picker to hour:minute and confirms it. */
    private static void setTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> true);
    }

    private LabeledSwitch alarmSwitch() {
        // Steps.row gives the row showing "Alarm 1"; its switch reflects whether that alarm is on.
        return Steps.row(screen, "Alarm 1").findViewById(R.id.profileItemSwitch);
    }

    /** Opens the editor's value picker for the setting titled label, and picks value. */
    private void pick(int label, String value) {
        Steps.tap(screen, main.getString(label));
        RecyclerView picker = main.findViewById(R.id.roomList);
        StringValuesAdapter values = (StringValuesAdapter) picker.getAdapter();
        // RecyclerView only lays out rows near the visible part, so the matching position is
        // scrolled to first, putting the value's row on screen for Steps.tap to find.
        for (int i = 0; i < values.getItemCount(); i++) if (values.getItem(i).equals(value)) picker.scrollToPosition(i);
        Steps.tap(picker, value);
    }
}
