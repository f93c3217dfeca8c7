/*
 * Drives the terms-and-privacy library the way an app does after login. TCAndPP.startOnLogin
 * chooses a screen and starts it for a result. The privacy page and then the terms page are agreed
 * to through MainActivityTCPP's web view and OK button, and the agreed versions end up both in
 * Preferences and on the server. Without a network, the library opens FakeFalse when it knows
 * versions newer than the user's, and Fake otherwise. StandIn starts the services used, and each
 * test closes them afterwards.
 */
package com.weldalia.tcpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;

import com.weldalia.shellynb.StandIn;
import com.weldalia.tcpp.helpers.JavaScriptInterface;
import com.weldalia.tcpp.helpers.Preferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TermsTest {

    @After
    public void closeApp() {
        // Closes everything StandIn opened, so the next test starts without screens or services
        // left over.
        StandIn.closeAll();
    }

    @Test
    public void newerVersionsOnlineOpenTheScreensAndAgreeingRecordsTheUsersVersions() throws Exception {
        StandIn.start();
        Activity caller = StandIn.open(Activity.class, null).get();
        // A new address on each run keeps agreements recorded by earlier runs from changing what
        // the library decides.
        String user = "user" + System.nanoTime() + "@example.com";
        Intent privacy = startOnLogin(caller, user);
        assertEquals(MainActivityTCPP.class.getName(), privacy.getComponent().getClassName());
        // The privacy policy comes first; its screen opens the terms screen itself.
        assertEquals("pp", privacy.getStringExtra("load"));

        Activity privacyScreen = agree(privacy);
        // Agreeing on the privacy screen starts the terms screen for a result.
        Intent terms = shadowOf(privacyScreen).getNextStartedActivityForResult().intent;
        assertEquals("tc", terms.getStringExtra("load"));
        Activity termsScreen = agree(terms);
        assertTrue(termsScreen.isFinishing());
        // Robolectric does not pass results between activities, so the terms screen's result code
        // is handed back by hand. Only then does the privacy screen finish with RESULT_OK.
        shadowOf(privacyScreen).receiveResult(terms, shadowOf(termsScreen).getResultCode(), null);
        assertTrue(privacyScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(privacyScreen).getResultCode());

        // Preferences are keyed by the URL-encoded address, and version 1 is now recorded for both
        // texts.
        assertEquals(1, Preferences.getUserVersionPP(caller, Uri.encode(user)));
        assertEquals(1, Preferences.getUserVersionTC(caller, Uri.encode(user)));
        // The boxes ticked on each page reach the server with the agreement.
        StandIn.await(() -> agreedTexts(caller, user).contains("privacy_1_agree") && agreedTexts(caller, user).contains("terms_1_agree"));
    }

    @Test
    public void offlineFakeFalseAnswersOnlyForNewerCachedVersions() throws Exception {
        StandIn.start();
        Activity caller = StandIn.open(Activity.class, null).get();
        String user = "user" + System.nanoTime() + "@example.com";
        // The current network is kept so it can be restored after simulating no connection.
        ConnectivityManager connectivity = caller.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, with nothing known about newer versions, the library opens Fake.
        assertEquals(Fake.class.getName(), startOnLogin(caller, user).getComponent().getClassName());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // After one online start, an offline start opens FakeFalse and shows the no-internet
        // toast.
        assertEquals(MainActivityTCPP.class.getName(), startOnLogin(caller, user).getComponent().getClassName());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(FakeFalse.class.getName(), startOnLogin(caller, user).getComponent().getClassName());
        assertEquals(caller.getString(R.string.text_no_internet_alert), ShadowToast.getTextOfLatestToast());

        // The versions the user agreed to, as the agreement screen records them.
        Preferences.updateUserVersionPP(caller, Uri.encode(user), 1);
        Preferences.updateUserVersionTC(caller, Uri.encode(user), 1);
        // Once the user's recorded versions match, an offline start opens Fake again.
        assertEquals(Fake.class.getName(), startOnLogin(caller, user).getComponent().getClassName());
    }

    /** Calls the library as an app would after its login, and returns the screen it opens for request 666. */
    private static Intent startOnLogin(Activity caller, String user) {
        // The last argument gives the language as "en".
        new TCAndPP().startOnLogin(caller, user, "en");
        StandIn.await(() -> shadowOf(caller).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
        // Any other request code would mean the library did not start its own screen.
        assertEquals(TCAndPP.TCPP_REQUEST_CODE, next.requestCode);
        return next.intent;
    }

    /** Opens the server's page and does the page's part (scrolled to the end, box ticked), then agrees. */
    private static Activity agree(Intent intent) {
        Activity screen = StandIn.open(MainActivityTCPP.class, intent).get();
        WebView view = screen.findViewById(R.id.main_webview);
        // Any load value other than "pp" is treated as the terms page.
        String document = "pp".equals(intent.getStringExtra("load")) ? "privacy" : "terms";
        // The page URL is base_url, then page/, the document name and version 1, for example
        // page/privacy/1.
        assertEquals(screen.getString(R.string.base_url) + "page/" + document + "/1", shadowOf(view).getLastLoadedUrl());
        // The page's script reaches the app through the interface registered as "Android", so the
        // test calls it directly, as the page would.
        JavaScriptInterface android = (JavaScriptInterface) shadowOf(view).getJavascriptInterface("Android");
        android.scrolled(true);
        // The ticked boxes go in as a JSON array of their ids, for example ["privacy_1_agree"].
        android.checked("[\"" + document + "_1_agree\"]");
        // Both page calls are made before the click, as they would be while the user reads the
        // page.
        screen.findViewById(R.id.main_ok_btn).performClick();
        return screen;
    }

    /** What the terms server answers when asked for the texts this user agreed to, as the library asks. */
    private static String agreedTexts(Activity caller, String user) {
        try {
            // The path ends with the application name and the encoded address, matching the keys
            // the library uses for this user.
            return StandIn.post(caller.getString(R.string.base_url) + "readLastAgreedTexts/"
                    + com.weldalia.tcpp.helpers.Utils.getApplicationName(caller) + "/" + Uri.encode(user));
        } catch (Exception e) {
            // The checked exception is wrapped so this helper can be called inside the lambda
            // given to StandIn.await.
            throw new AssertionError(e);
        }
    }
}
