package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.shellynb.activities.LoginActivity;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void savedCredentialsLogInSilentlyAndLogOutReturnsToLogin() throws Exception {
        String email = StandIn.newAccount("Secret123");
        ActivityController<MainActivity> controller = StandIn.launchSignedIn(email, "Secret123");
        MainActivity main = controller.get();
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        main.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottomNavigation)
                .setSelectedItemId(R.id.mmProfile);
        StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("mPF") != null);
        RecyclerView list = main.findViewById(R.id.list);
        StandIn.await(() -> list.getChildCount() > 0);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            StandIn.await(() -> true);
            Button button = list.findViewById(R.id.profileItemButton);
            for (int c = 0; c < list.getChildCount(); c++) {
                Button b = list.getChildAt(c).findViewById(R.id.profileItemButton);
                if (b != null && b.getText().toString().equals(main.getString(R.string.button_Log_out))) button = b;
            }
            if (button != null && button.getText().toString().equals(main.getString(R.string.button_Log_out))) {
                button.performClick();
                break;
            }
        }
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> shadowOf(controller.get()).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(Preferences.getString(controller.get(), "password", null));
    }
}
