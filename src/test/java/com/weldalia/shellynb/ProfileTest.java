/*
 * Checks the profile screen of MainActivity for a signed-in account. launch opens the app through
 * StandIn.launchSignedIn and keeps the controller, the activity and its fragment holder in fields,
 * and chooseLanguage refreshes them after the activity is recreated. Steps taps rows and looks for
 * texts in the view tree. settings and lang read back, through the account's token, what the
 * server stored, so each switch or choice is checked both on screen and on the server. Tests run
 * on a screen 2000dp tall.
 */
package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.weldalia.shellynb.activities.LoginActivity;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.tcpp.ReadTCPP;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ProfileTest {
    /**
     * The controller stays the same across recreation, while get() returns the current activity,
     * which is why main and screen are reassigned.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private View screen;

    @After
    public void finish() {
        StandIn.closeAll();
    }

    @Test
    public void notificationSwitchesReachTheServerAndEmptyRoomsHide() throws Exception {
        String email = StandIn.newAccount("Secret123");
        // After this the home screen counts two rooms, and hiding empty rooms leaves one, so only
        // one room holds the sensor.
        Steps.addSensor(email, "Secret123", "Fridge", "Kitchen", "Attic");
        String token = Steps.logIn(email, "Secret123");
        launch(email);
        Steps.sees(screen, main.getString(R.string.label_Rooms__d_, 2));
        openProfile();

        switchOf(R.string.label_Receive_push_notifications).performClick();
        // Push turns to "0" while mail reads "null", org.json's text for a stored null, until
        // mail's own switch is turned off.
        StandIn.await(() -> settings(token).equals("0 null"));
        switchOf(R.string.label_Receive_email_notifications).performClick();
        StandIn.await(() -> settings(token).equals("0 0"));

        switchOf(R.string.label_Hide_empty_rooms).performClick();
        // Going back to the home tab shows the room count with empty rooms hidden.
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.mmHome);
        Steps.sees(screen, main.getString(R.string.label_Rooms__d_, 1));
    }

    @Test
    public void choosingALanguageSavesItHereAndOnTheServerAndShowsItsTexts() throws Exception {
        String email = StandIn.newAccount("Secret123");
        String token = Steps.logIn(email, "Secret123");
        launch(email);
        chooseLanguage("Български");
        assertEquals("bg", lang(token));
        assertEquals("bg", Preferences.getString(main, "userLanguage"));
        // The chosen language shows in the bottom navigation's tab labels once the activity has
        // been recreated.
        Steps.sees(main.findViewById(R.id.bottomNavigation), "Профил");

        chooseLanguage("English");
        assertEquals("en", lang(token));
        Steps.sees(main.findViewById(R.id.bottomNavigation), "Profile");
    }

    @Test
    public void privacyPolicyShowsTheAgreedVersion() throws Exception {
        String email = StandIn.newAccount("Secret123");
        // An agreement is recorded for the account before launch, so the policy link opens the
        // agreed version.
        StandIn.post("https://terms.vendor.example/userAgreed", "user_name", email, "id", "privacy-1", "data", "[]");
        launch(email);
        openProfile();
        Steps.tap(screen, main.getString(R.string.label_Privacy_policy));
        // The activity starts only after the app's request completes. peek waits without taking
        // the intent, and getNextStartedActivity then consumes it.
        StandIn.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadTCPP.class.getName(), read.getComponent().getClassName());
        ReadTCPP policy = StandIn.open(ReadTCPP.class, read).get();
        assertEquals("Privacy Policy", policy.<TextView>findViewById(R.id.main_title).getText().toString());
        WebView page = policy.findViewById(R.id.main_webview);
        // The agreed id "privacy-1" appears in the loaded address as privacy/1.
        assertEquals("https://terms.vendor.example/page/privacy/1", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void deletedAccountCanNoLongerLogIn() throws Exception {
        String email = StandIn.newAccount("Secret123");
        launch(email);
        openProfile();
        askToDelete("Wrong123");
        // A wrong password ends with the loading overlay hidden and a refusal alert, which is
        // confirmed before trying again.
        StandIn.await(() -> !main.findViewById(R.id.rlLoading).isShown());
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wrong email or password", shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog confirm = askToDelete("Secret123");
        // askToDelete returns the first confirmation dialog, so any newer dialog is the answer to
        // the deletion.
        StandIn.await(() -> ShadowDialog.getLatestDialog() != confirm);
        AlertDialog deleted = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.label_Account_deleted), shadowOf(deleted).getMessage().toString());
        deleted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deletion the app asks for login again, for a result, on the activity the
        // controller currently holds.
        StandIn.await(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Steps.logIn gives null once the server refuses the deleted account.
        assertNull(Steps.logIn(email, "Secret123"));
    }

    /** Asks to delete the account, confirms, and gives password; returns the confirmation dialog. */
    private AlertDialog askToDelete(String password) {
        Steps.tap(screen, main.getString(R.string.button_Delete_account));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming opens the delete panel, and the test waits until it shows before typing the
        // password.
        StandIn.await(() -> main.findViewById(R.id.deleteProfile).isShown());
        main.<EditText>findViewById(R.id.etPassword).setText(password);
        main.findViewById(R.id.btnDoDeleteProfile).performClick();
        return confirm;
    }

    private void launch(String email) throws Exception {
        controller = StandIn.launchSignedIn(email, "Secret123");
        main = controller.get();
        screen = main.findViewById(R.id.mainFragmentHolder);
    }

    private void openProfile() {
        main.<BottomNavigationView>findViewById(R.id.bottomNavigation).setSelectedItemId(R.id.mmProfile);
        Steps.sees(screen, main.getString(R.string.title_General_settings));
    }

    /** Picks a language in the profile, then waits for the app to come back in it, on home. */
    private void chooseLanguage(String name) {
        openProfile();
        Steps.tap(screen, main.getString(R.string.label_App_language));
        Dialog languages = ShadowDialog.getLatestDialog();
        Steps.tap(languages.getWindow().getDecorView(), name);
        languages.findViewById(R.id.btnOK).performClick();
        // The old instance is kept so the wait notices when the controller holds a recreated
        // activity.
        MainActivity before = main;
        StandIn.await(() -> controller.get() != before);
        main = controller.get();
        screen = main.findViewById(R.id.mainFragmentHolder);
        StandIn.awaitHome(main);
    }

    private View switchOf(int title) {
        // The row is found by its title text, and its switch is the one clicked.
        return Steps.row(screen, main.getString(title)).findViewById(R.id.profileItemSwitch);
    }

    /** The account's push and mail permissions, as the app reads them at start. */
    private static String settings(String token) {
        JSONObject s = userSettings(token);
        // Joins the two values with a space, for example "0 0" when both are off.
        return s.optString("push_notifications_permissions") + " " + s.optString("mail_notifications_permissions");
    }

    private static String lang(String token) {
        return userSettings(token).optString("lang");
    }

    private static JSONObject userSettings(String token) {
        try {
            return Steps.api(token, "/user/get_settings/").getJSONObject("settings");
        } catch (Exception e) {
            // Checked failures are wrapped in AssertionError, so the lambdas passed to
            // StandIn.await can call this.
            throw new AssertionError(e);
        }
    }
}
