/*
 * Checks the app's Volley layer in two ways. CustomJsonRequest's reading of the server's
 * isok/data/errors envelope is fed bodies directly, with each outcome collected in order. With an
 * account made by StandIn and a signed-in MainActivity, it then checks that ApiProxy shows a
 * server error message in a dialog and that an unknown token sends the user back to LoginActivity.
 */
package com.weldalia.shellynb.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.weldalia.shellynb.StandIn;
import com.weldalia.shellynb.activities.LoginActivity;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.utils.ApiProxy;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test
    public void envelopeGivesTheDataObjectOrTheWholeBodyOrTheErrors() {
        List<Object> got = new ArrayList<>();
        // Both listeners add to the same list, so each delivered body or error lands at the next
        // index and the assertions read them by position.
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, "https://api.vendor.example/x", null,
                got::add, got::add, true);

        // When data is an object, the listener gets only that object.
        deliver(request, "{\"isok\":true,\"data\":{\"time_zone\":\"UTC\"}}");
        assertEquals("{\"time_zone\":\"UTC\"}", got.get(0).toString());
        // When data is an array, the listener gets the whole body instead.
        deliver(request, "{\"isok\":true,\"data\":[{\"t\":1}]}");
        assertEquals("{\"isok\":true,\"data\":[{\"t\":1}]}", got.get(1).toString());
        // With isok false, the errors object becomes the message of a VolleyError handed to the
        // error listener.
        deliver(request, "{\"isok\":false,\"errors\":{\"wrong_value\":\"Bad value\"}}");
        assertEquals("{\"wrong_value\":\"Bad value\"}", ((VolleyError) got.get(2)).getMessage());
        VolleyError network = new VolleyError("down");
        // A network failure from Volley reaches the error listener as the same instance, not
        // wrapped.
        request.deliverError(network);
        assertSame(network, got.get(3));

        // A body that is no JSON, as a proxy's error page, and failures without an "errors" object are errors too.
        deliver(request, "<html><body>Bad gateway</body></html>");
        assertTrue(got.get(4) instanceof ParseError);
        deliver(request, "{\"isok\":false}");
        deliver(request, "{\"isok\":false,\"errors\":[\"Bad value\"],\"data\":[]}");
        // With no errors member the message is the text "null". An errors array is passed on as
        // its JSON text, and the data beside it does not turn the reply into a success.
        assertEquals("null", ((VolleyError) got.get(5)).getMessage());
        assertEquals("[\"Bad value\"]", ((VolleyError) got.get(6)).getMessage());
    }

    @Test
    public void serverErrorsShowTheirMessageAndAnExpiredTokenReturnsToLogin() throws Exception {
        String email = StandIn.newAccount("Secret#1");
        ActivityController<MainActivity> controller = StandIn.launchSignedIn(email, "Secret#1");
        MainActivity main = controller.get();

        // A one-element array lets the lambda set the flag. Awaiting it keeps the dialog check
        // from running before the server's answer has arrived.
        boolean[] failed = {false};
        // nanoTime makes an address that no account can already use.
        ApiProxy.resetPassword("nobody" + System.nanoTime() + "@example.com", null, () -> failed[0] = true);
        StandIn.await(() -> failed[0]);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No account is registered with this email", shadowOf(alert).getMessage().toString());

        Utils.setAccessToken("0123456789abcdef"); // a token the server does not know, as after it expired
        // Any request made with the unknown token should lead the app to start LoginActivity for a
        // result.
        ApiProxy.getUserSettings(main, null, null);
        StandIn.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // No second dialog appears for the expired token: the latest dialog is still the one from
        // the password reset.
        assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        // The saved password is cleared as well, so the user cannot be signed in again without
        // typing it.
        assertNull(Preferences.getString(main, "password", null));
        // Runs the activity through the rest of its lifecycle so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    /** Hands a body to the request as Volley does: parsed off the network thread, then delivered. */
    private static void deliver(CustomJsonRequest request, String body) {
        // This skips Volley's queue and delivery threads, so the listeners run at once on the test
        // thread and the list fills in call order.
        request.deliverResponse(request.parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8))).result);
    }
}
