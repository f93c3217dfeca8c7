package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.weldalia.shellynb.FCM.FCMService;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.utils.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", shadows = PushTest.ShadowFirebaseInstanceId.class)
public class PushTest {
    /**
     * The server's entry for this phone must hold exactly this value as register_id.
     */
    static final String TOKEN = "push-token-1";

    /** Firebase gets its token from Google Play services, which the JVM lacks; this hands out TOKEN in its place. */
    @Implements(FirebaseInstanceId.class)
    public static class ShadowFirebaseInstanceId {
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() {
            // Tasks.forResult gives a task that is already complete, so listeners the app adds get
            // the result without any background work.
            return Tasks.forResult(new InstanceIdResult() {
                @Override
                public String getId() {
                    return "instance-1";
                }

                @Override
                public String getToken() {
                    return TOKEN;
                }
            });
        }
    }

    @After
    public void finish() {
        StandIn.closeAll();
    }

    @Test
    public void dataMessagePostsANotificationAndRefreshesTheOpenScreen() throws Exception {
        String email = StandIn.newAccount("Secret123");
        String id = Steps.addSensor(email, "Secret123", "Fridge", "Kitchen");
        View home = StandIn.launchSignedIn(email, "Secret123").get().findViewById(R.id.mainFragmentHolder);
        // The sensor starts at 21°C, as addSensor reports it, and home must show that before 25 is
        // reported. The later check for 25°C therefore passes only through a refresh.
        Steps.sees(home, "21°C");
        StandIn.report(id, "tmp", "25");

        FCMService service = Robolectric.setupService(FCMService.class);
        // The Java literal It\\'s is the text It\'s; the notification's text is later checked to
        // read It's, without the backslash.
        service.onMessageReceived(message("7", "Fridge", "It\\'s too warm", "alarm.wav"));
        // The app was never told of the new reading, so 25°C shows only if handling the message
        // reloads the open screen.
        Steps.sees(home, "25°C");
        NotificationManager notifications = service.getSystemService(NotificationManager.class);
        // The notification is looked up by the notification_id sent in the message, 7 here.
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Fridge", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("It's too warm", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A message carrying the sound alarm.wav is expected on this channel.
        assertEquals("shelly_default_channel_alarm", shown.getChannelId());

        service.onMessageReceived(message("8", "Fridge", "*w*ud*", "smoke.wav"));
        // A second message, id 8 with another text and sound, is expected to post no notification.
        assertNull(shadowOf(notifications).getNotification(8));
    }

    @Test
    public void loginRegistersThePushTokenAndLogOutRemovesIt() throws Exception {
        String email = StandIn.newAccount("Secret123");
        MainActivity main = StandIn.launchSignedIn(email, "Secret123").get();
        String device = Preferences.getString(main, Constants.PREF_KEY_UUID);
        // Registration follows login without the test's help, so this polls the server, running
        // the main looper between tries, until an entry for this device exists.
        StandIn.await(() -> registration(device) != null);
        assertEquals(TOKEN, registration(device).getString("register_id"));
        // user_data is a JSON string inside the entry, so it is parsed a second time to reach the
        // username.
        assertEquals(email, new JSONObject(registration(device).getString("user_data")).getString("username"));

        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.mmProfile);
        // Log out sits on the profile tab, and the tap only opens a confirmation dialog; the
        // positive button below starts the logout.
        Steps.tap(main.findViewById(R.id.mainFragmentHolder), main.getString(R.string.button_Log_out));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Passes once the server lists no entry for this device.
        StandIn.await(() -> registration(device) == null);
    }

    private static RemoteMessage message(String id, String title, String text, String sound) {
        // body carries the notification's title and description its text, as the first test's
        // assertions expect.
        return new RemoteMessage.Builder("standin@fcm.googleapis.com").addData("notification_id", id)
                .addData("body", title).addData("description", text).addData("sound", sound).build();
    }

    /** This phone's registration on the notification server, or null. */
    private static JSONObject registration(String device) {
        // With the \\A delimiter, Scanner returns the whole response as a single token.
        try (Scanner s = new Scanner(new URL("https://notifications.vendor.example/standin/registrations").openStream(), "UTF-8")
                .useDelimiter("\\A")) {
            JSONArray all = new JSONArray(s.next());
            for (int i = 0; i < all.length(); i++)
                if (device.equals(all.getJSONObject(i).getString("device_id"))) return all.getJSONObject(i);
            return null;
        } catch (Exception e) {
            // A network or parse error fails the test instead of reading as a missing
            // registration.
            throw new AssertionError(e);
        }
    }
}
