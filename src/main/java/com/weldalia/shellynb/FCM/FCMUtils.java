/*
 * Registers and unregisters this device with a notification server over HTTP POST using Volley.
 * registerFCM fetches the messaging token through FCMService.getToken and then, if a username is
 * stored, calls register, which builds the form fields and calls post. post sends them, and on an
 * error or a reply without user_id it starts registerFCM over again. repeatCounter is static and
 * shared by every such chain, which caps the number of restarts. unregisterFirebaseUser sends only
 * the stored UUID to the unregister endpoint.
 */
package com.weldalia.shellynb.FCM;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldalia.shellynb.Constants;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class FCMUtils {

        private static final String REGISTRATION_URL = "https://notifications.vendor.example/app/user/register/";
        private static final String UNREGISTRATION_URL = "https://notifications.vendor.example/app/user/unregister/";

        public static final String REGISTRATION_COMPLETE = "registrationComplete";
        /**
         * Counts server-driven restarts across all calls. It is reset to 0 on success, or once the
         * cap is passed.
         */
        private static int repeatCounter = 0;

    public static void registerFCM(Context ctx) {
        // ctx must be an Activity, because getToken casts it to one. The token fetch is
        // asynchronous, so doInBackground returns at once and the rest runs later in the callback.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                FCMService.getToken(ctx, () -> {
                    JSONObject userData = new JSONObject();
                    // Any exception inside this block is swallowed, and whatever steps remain are
                    // skipped, including the broadcast.
                    try {
                        // A blank stored username stops registration before any request is made or
                        // broadcast sent.
                        if (Preferences.getString(ctx, Constants.USERNAME).trim().isEmpty()) {
                            Utils.logData("registerFCM -> missing username");
                            return;
                        } else {
                            userData.put("username", Preferences.getString(ctx, Constants.USERNAME));
                        }
                        FCMUtils.register(ctx,
                                Preferences.getString(ctx, Constants.PREF_KEY_UUID),
                                Utils.getDeviceName(),
                                MainActivity.userAgent,
                                Preferences.getString(ctx, Constants.PREF_KEY_FCM_TOKEN),
                                userData.toString());
                        // notify that registration was completed
                        Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
                        // This is sent once register returns, which happens after the request has
                        // been queued, not after the server answers.
                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(registrationComplete);
                    } catch (Exception ex) {
                        // ok
                    }
                });
                return null;
            }
        }.execute(null, null, null);
    }

    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    /**
     * Register on the app server.
     */
    public static void register(final Context context, final String deviceId, String deviceName, String userAgent, String registerId, String userData) {
        Map<String, String> params = new HashMap<>();
        params.put("register_id", registerId);
        params.put("device_id", deviceId);
        params.put("sim", deviceName == null ? "" : deviceName);
        params.put("imsi", userAgent);
        params.put("user_data", userData);
        params.put("is_huawei", "0");
        // The first wait is 2000 ms plus up to 999 ms of jitter, and it doubles after each failed
        // attempt. Starting at 2500, the waits are 2500, 5000, 10000 and 20000 ms: four sleeps
        // between five attempts, with none after the last.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // retry with exponential backoff
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            try {
                // post only queues the request and returns, so this loop retries only when
                // building or queueing the request throws. Network and server failures are handled
                // by post's listeners instead.
                FCMUtils.post(context, params);
                return;
            } catch (Exception e) {
                Utils.logData("Failed to register on attempt " + i + ":" + e);
            }
            if (i == MAX_ATTEMPTS) {
                break;
            }
            try {
                Thread.sleep(backoff);
            } catch (InterruptedException e1) {
                // The interrupt flag is restored and registration is abandoned, so the caller can
                // still see the interruption.
                Thread.currentThread().interrupt();
                return;
            }
            backoff *= 2;
        }
    }

    public static void post(final Context context, final Map<String,String> params) {
        // A new request queue is built on every call rather than shared, and stopped once answered.
        RequestQueue queue = Volley.newRequestQueue(context);

        // create new StringRequest
        StringRequest request = new StringRequest(Request.Method.POST, REGISTRATION_URL, response -> {
            queue.stop();
            Utils.logData("FCM token server response: " + response);
            // Success is judged only by user_id appearing anywhere in the response text.
            if (response.contains("user_id")) {
                repeatCounter = 0;
            } else {
                // With the counter starting at 0, this check passes for values 0 through 5, which
                // allows six restarts. On the seventh failure the counter is 6, so it is reset
                // instead and retries stop.
                if (repeatCounter <= 5) {
                    repeatCounter++;
                    // Restarts the whole chain from the token fetch using the context given to
                    // post, so that context must also be an Activity.
                    registerFCM(context);
                } else {
                    repeatCounter = 0;
                }
            }
        }, error -> {
            queue.stop();
            error.printStackTrace();
            Utils.logData(error.toString());
            if (repeatCounter <= 5) {
                repeatCounter++;
                registerFCM(context);
            } else {
                repeatCounter = 0;
            }
        }
        ) {
            // Returns the caller's map itself, so the POST body reflects the map's contents at the
            // time Volley reads them.
            @Override
            protected Map<String, String> getParams() {
                // parameters sent to the server through POST method
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // define request headers
                return new HashMap<>();
            }
        };

        // add the request to RequestQueue queue
        queue.add(request);
    }

    public static void unregisterFirebaseUser(Context ctx) {
        RequestQueue queue = Volley.newRequestQueue(ctx);

        // create new StringRequest
        StringRequest request = new StringRequest(Request.Method.POST, UNREGISTRATION_URL, response -> queue.stop(), error -> {
            queue.stop();
            error.printStackTrace();
            Utils.logData(error.toString());
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The UUID is read when Volley asks for the body, not when the request is created.
                params.put("device_id", Preferences.getString(ctx, Constants.PREF_KEY_UUID));

                // parameters sent to the server through POST method
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                // define request headers
                return new HashMap<>();
            }
        };

        // add the request to RequestQueue queue
        queue.add(request);
    }

}
