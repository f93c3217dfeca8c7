package com.weldalia.shellynb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.weldalia.shellynb.activities.LoginActivity;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.activities.RegisterActivity;
import com.weldalia.tcpp.RegisterReadTCPP;
import com.weldalia.tcpp.helpers.JavaScriptInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @After
    public void closeApp() {
        StandIn.closeAll();
    }

    @Test
    public void registeringNeedsTheAgreementsAndGoodPasswordsThenLogsIn() throws Exception {
        // This test makes no account through newAccount, so it starts the server itself.
        StandIn.start();
        // TCAndPP's custom-language flag is static and outlives an earlier test's preferences: store the
        // language that goes with it, as the process that set the flag would have.
        com.weldalia.tcpp.helpers.Preferences.updateLanguage(RuntimeEnvironment.getApplication(), "en");
        // Firebase is set up before MainActivity starts, as launchSignedIn also does it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        MainActivity main = StandIn.open(MainActivity.class, null).get();
        // With no saved credentials, MainActivity starts the login screen for a result; that
        // intent is opened as the next screen.
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = StandIn.open(LoginActivity.class, loginIntent).get();
        login.findViewById(R.id.btnRegister).performClick();
        Intent registerIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        RegisterActivity register = StandIn.open(RegisterActivity.class, registerIntent).get();

        // Declining the privacy policy leaves registration blocked: creating the account asks again.
        Intent privacy = nextPage(register);
        // The load extra picks the page: pp for the privacy policy, tc for the terms.
        assertEquals("pp", privacy.getStringExtra("load"));
        StandIn.open(RegisterReadTCPP.class, privacy).get()
                .findViewById(com.weldalia.tcpp.R.id.main_cancel_btn).performClick();
        // nanoTime makes the email new on each run, so the server never already holds the account.
        String email = "new" + System.nanoTime() + "@example.com";
        fill(register, email, "Secret#1", "Secret#1").findViewById(R.id.btnCreateAccount).performClick();
        // The earlier cancel left registration blocked, so Create account opens the privacy page
        // again instead of making the account.
        privacy = nextPage(register);
        assertEquals("pp", privacy.getStringExtra("load"));

        // The terms page is started by the agreed privacy page, not by the register screen.
        Intent terms = nextPage(agree(privacy, "privacy_1_agree"));
        assertEquals("tc", terms.getStringExtra("load"));
        // Once the terms are agreed, that page starts no further screen.
        assertNull(shadowOf(agree(terms, "terms_1_agree")).peekNextStartedActivity());

        // This password differs from the accepted Secret#1 only in its lower-case first letter,
        // yet it must raise the requirements alert.
        assertEquals(register.getString(R.string.error_Password_requirements), alertAfterCreate(register, email, "secret1#", "secret1#"));
        assertEquals(register.getString(R.string.error_Passwords_differ), alertAfterCreate(register, email, "Secret#1", "Secret#2"));

        fill(register, email, "Secret#1", "Secret#1").findViewById(R.id.btnCreateAccount).performClick();
        StandIn.await(register::isFinishing);
        // The register screen's result code and intent are handed to login as its activity result,
        // which the system would otherwise deliver.
        shadowOf(login).receiveResult(registerIntent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        StandIn.await(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Both agreements must reach the server, each as a quoted text id in the answer.
        StandIn.await(() -> agreedTexts(email).contains("\"privacy-1\"") && agreedTexts(email).contains("\"terms-1\""));
    }

    /** Waits for the next agreement page the screen opens; the screens opened before it are forgotten. */
    private static Intent nextPage(Activity from) {
        // Only the head of the recorded queue is checked, so the agreement page must be the next
        // started activity or the wait times out.
        StandIn.await(() -> shadowOf(from).peekNextStartedActivity() != null && RegisterReadTCPP.class.getName()
                .equals(shadowOf(from).peekNextStartedActivity().getComponent().getClassName()));
        Intent next = shadowOf(from).getNextStartedActivity();
        // Clearing drops anything else recorded, so the next call sees only screens started after
        // this one.
        shadowOf(from).clearNextStartedActivities();
        return next;
    }

    /** Opens the page and does the page's part: scrolled to the end, box ticked, checkboxes sent when asked. */
    private static Activity agree(Intent page, String box) {
        Activity screen = StandIn.open(RegisterReadTCPP.class, page).get();
        WebView view = screen.findViewById(com.weldalia.tcpp.R.id.main_webview);
        // Calls on the interface named Android stand in for the page's script, which the shadowed
        // WebView never runs.
        JavaScriptInterface android = (JavaScriptInterface) shadowOf(view).getJavascriptInterface("Android");
        // Reports the page as scrolled to the end before OK is tapped.
        android.scrolled(true);
        screen.findViewById(com.weldalia.tcpp.R.id.main_ok_btn).performClick();
        // Tapping OK asks the page for its ticked boxes by evaluating sendCheckBoxes().
        assertEquals("javascript:sendCheckBoxes()", shadowOf(view).getLastEvaluatedJavascript());
        // Answers with the one ticked box id as a JSON array, then runs the evaluation's callback.
        // After that the screen is expected to finish.
        android.checked("[\"" + box + "\"]");
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertTrue(screen.isFinishing());
        return screen;
    }

    private static Activity fill(Activity register, String email, String password, String confirm) {
        ((TextView) register.findViewById(R.id.etEmail)).setText(email);
        ((TextView) register.findViewById(R.id.etPassword)).setText(password);
        ((TextView) register.findViewById(R.id.etPasswordConfirm)).setText(confirm);
        return register;
    }

    private static String alertAfterCreate(Activity register, String email, String password, String confirm) {
        fill(register, email, password, confirm).findViewById(R.id.btnCreateAccount).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(alert).getMessage().toString();
        // The alert is dismissed, so the next attempt starts with no dialog open.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }

    /** What the terms server answers when asked for the texts this user agreed to, as the app asks. */
    private static String agreedTexts(String email) {
        try {
            // Uri.encode escapes the @ and other reserved characters of the email, so the address
            // stays a single path segment.
            return StandIn.post(RuntimeEnvironment.getApplication().getString(com.weldalia.tcpp.R.string.base_url)
                    + "readLastAgreedTexts/shelly_generic/" + Uri.encode(email));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
