/*
 * Drives the login screen the way the launcher reaches it. openLogin starts MainActivity, takes
 * the intent that activity starts for a result, and opens LoginActivity with it. Tests fill the
 * email and password fields, click the login button and read the alert that follows, using
 * accounts made by StandIn.newAccount. A successful login's result is handed back into
 * MainActivity by hand, because Robolectric does not pass results between activities.
 */
package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.weldalia.shellynb.activities.LoginActivity;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set by openLogin and kept so that loginReturnsToMainAndReachesHome can give the login result
     * back to the same activity and request.
     */
    private ActivityController<MainActivity> main;
    private Intent loginIntent;

    @After
    public void closeApp() {
        StandIn.closeAll();
    }

    @Test
    public void loginChecksTheFieldsAndShowsTheServerMessage() throws Exception {
        String email = StandIn.newAccount("Secret#1");
        LoginActivity login = openLogin();
        View button = login.findViewById(R.id.btnLogin);

        // The first two cases fail the email check and the third gives a password of only spaces,
        // which gets the same message as a missing one. Only the fourth reaches the server, whose
        // message is shown word for word.
        assertEquals(login.getString(R.string.error_Enter_valid_email), alertAfter(fill(login, "", "Secret#1"), button));
        assertEquals(login.getString(R.string.error_Enter_valid_email), alertAfter(fill(login, "user@example", "Secret#1"), button));
        assertEquals(login.getString(R.string.error_Enter_your_password), alertAfter(fill(login, email, "  "), button));
        assertEquals("Wrong email or password", alertAfter(fill(login, email, "Wrong#1"), button));
        // None of the failed attempts closes the screen.
        assertEquals(false, login.isFinishing());
    }

    @Test
    public void loginReturnsToMainAndReachesHome() throws Exception {
        String email = StandIn.newAccount("Secret#1");
        LoginActivity login = openLogin();
        fill(login, email, "Secret#1").findViewById(R.id.btnLogin).performClick();
        // Login finishes only after the server answers, so the test waits for it rather than
        // checking at once.
        StandIn.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        MainActivity app = main.get();
        // receiveResult finds the request by matching this intent against the one MainActivity
        // started, so the same loginIntent must be passed.
        shadowOf(app).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        StandIn.awaitHome(app);
        // A successful login leaves the email saved as the username preference.
        assertEquals(email, Preferences.getString(app, "username", null));
    }

    @Test
    public void forgottenPasswordModeResetsAKnownEmail() throws Exception {
        String email = StandIn.newAccount("Secret#1");
        LoginActivity login = openLogin();
        login.findViewById(R.id.btnForgottenPassword).performClick();
        // The switch into reset mode animates, so the looper runs on before the label and the
        // hidden password field are checked.
        animate();
        TextView button = login.findViewById(R.id.btnLogin);
        assertEquals(login.getString(R.string.button_Reset_password), button.getText().toString());
        assertEquals(View.GONE, login.findViewById(R.id.etPassword).getVisibility());

        // The password is left empty because reset mode hides that field. After the success alert,
        // the screen animates back to login mode.
        assertEquals(login.getString(R.string.label_Reset_password_success), alertAfter(fill(login, email, ""), button));
        animate();
        assertEquals(login.getString(R.string.button_Log_in), button.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.etPassword).getVisibility());
    }

    /** Starts the app without a saved account and opens the login screen it asks for. */
    private LoginActivity openLogin() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        main = StandIn.open(MainActivity.class, null);
        loginIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        return StandIn.open(LoginActivity.class, loginIntent).get();
    }

    private static Activity fill(Activity screen, String email, String password) {
        ((TextView) screen.findViewById(R.id.etEmail)).setText(email);
        ((TextView) screen.findViewById(R.id.etPassword)).setText(password);
        return screen;
    }

    /** Clicks, waits for the alert it brings (at once, or after the server answers), confirms it and returns its text. */
    private static String alertAfter(Activity screen, View button) {
        // The latest alert is taken before the click, so a new alert is told apart from it by
        // identity, whether it appears at once or after a server reply.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // The message is read first, then the positive button dismisses the alert.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** Lets the screen's show and hide animations run to their end. */
    private static void animate() {
        // Advances the main looper's clock by one second and runs what falls due, which ends only
        // animations shorter than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
