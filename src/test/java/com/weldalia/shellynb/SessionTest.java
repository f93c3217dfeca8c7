/*
 * Checks that saved credentials log in without showing the login screen. Logging out from the
 * profile tab must then remove the saved password and start the login screen for a result.
 */
package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.weldalia.shellynb.activities.LoginActivity;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.utils.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SessionTest {

    @After
    public void closeApp() {
        StandIn.closeAll();
    }

    @Test
    public void savedCredentialsLogInSilentlyAndLogOutReturnsToLogin() throws Exception {
        String email = StandIn.newAccount("Secret123");
        ActivityController<MainActivity> controller = StandIn.launchSignedIn(email, "Secret123");
        MainActivity main = controller.get();
        // With valid saved credentials, MainActivity must start no login screen.
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        main.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottomNavigation)
                .setSelectedItemId(R.id.mmProfile);
        Steps.tap(main.findViewById(R.id.mainFragmentHolder), main.getString(R.string.button_Log_out));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout starts the login screen after the server answers, so this polls until a start is
        // recorded.
        StandIn.await(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The saved password is cleared, so the next launch cannot log in silently.
        assertNull(Preferences.getString(controller.get(), "password", null));
    }
}
