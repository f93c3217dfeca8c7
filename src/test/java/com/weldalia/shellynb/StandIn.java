package com.weldalia.shellynb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.volley.RequestQueue;
import com.google.firebase.provider.FirebaseInitProvider;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.utils.Preferences;
import com.weldalia.shellynb.utils.Utils;
import com.weldalia.shellynb.volley.MyVolley;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The tests' side of the stand-in server of stubs/server: starts it once for the test JVM,
 * reports sensor readings to it as a device would, and waits while the app talks to it.
 */
public final class StandIn {
    private static Process server;
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * An identity set keeps each queue object once, whatever its equals does.
     */
    private static final Set<RequestQueue> queues = Collections.newSetFromMap(new IdentityHashMap<>());

    private StandIn() {}

    public static synchronized void start() throws Exception {
        // A server that is already listening on local port 443, for example from another test JVM,
        // is reused.
        if (server != null || isListening()) return;
        File dir = new File(System.getProperty("standin.dir"));
        dir.mkdirs();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                System.getProperty("standin.server"), dir.getPath())
                .redirectError(new File(dir, "server.log")).start();
        // The server process is ended when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.equals("ready")) {
            // Lines before "ready" are the server's start-up messages.
        }
        // A null line means stdout closed before "ready", so the server exited.
        if (line == null) throw new IllegalStateException("stand-in server did not start, see " + dir + "/server.log");
    }

    private static boolean isListening() {
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Builds and starts a screen as the system would; closeAll closes it. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // Recorded before setup, so closeAll closes the screen even when setup throws.
        screens.add(controller);
        controller.setup();
        // Called after setup, because MainActivity makes the request queue while it starts.
        keepQueue();
        return controller;
    }

    /**
     * For each test's @After, also when it fails: closes the screens the test opened, newest first, so that
     * MainActivity's listener leaves ApiProxy's static list, and cancels the app's requests still under way,
     * so that no reply to this test reaches the next one's screens.
     */
    public static void closeAll() {
        // Cancelled first so no reply reaches screens while they close.
        cancelRequests();
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).close();
        screens.clear();
        // Cancelled again after closing, covering any queue or request added in between.
        cancelRequests();
        queues.clear();
    }

    private static void cancelRequests() {
        keepQueue();
        for (RequestQueue queue : queues) queue.cancelAll(request -> true);
    }

    /** Notes the app's request queue: each MainActivity that starts, also after recreate(), makes a new one. */
    private static void keepQueue() {
        try {
            queues.add(MyVolley.getRequestQueue());
        } catch (IllegalStateException notStartedYet) {
            // No MainActivity has started in this JVM yet.
        }
    }

    /** Runs the main looper until done holds, while replies arrive from the server. */
    public static void await(BooleanSupplier done) {
        // Gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            keepQueue();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for the app");
            // Runs the callbacks the network threads have posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs the tasks posted by whatever made done true. A done that is already
        // true just idles once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a request as another party would (a sensor, or an account made beforehand). */
    public static String post(String url, String... params) throws Exception {
        return postWithToken(url, null, params);
    }

    /** The same, with the account's bearer token when token is not null, as the app sends once logged in. */
    static String postWithToken(String url, String token, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // params are name/value pairs and must have an even length. Only the values are
        // URL-encoded.
        for (int i = 0; i < params.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // Error codes (400 and up) keep their body in the error stream. An empty body gives "".
        try (Scanner s = new Scanner(code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Makes an account as the register screen would, and returns its email. */
    public static String newAccount(String password) throws Exception {
        start();
        // nanoTime keeps emails unique across tests sharing one server.
        String email = "user" + System.nanoTime() + "@example.com";
        post(Constants.API_BASE_URL + "/auth/register", "email", email, "password",
                Base64.getUrlEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8)),
                "lang", "en", "timezone", "UTC");
        return email;
    }

    /**
     * Launches the app with saved credentials, as after an earlier login, and waits for home.
     */
    public static ActivityController<MainActivity> launchSignedIn(String email, String password) throws Exception {
        start();
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        Context app = RuntimeEnvironment.getApplication();
        Preferences.put(app, "username", email);
        // Saved as a SHA-1 hash, the form the app keeps after a real login.
        Preferences.put(app, "password", Utils.sha1(password));
        ActivityController<MainActivity> controller = open(MainActivity.class, null);
        awaitHome(controller.get());
        return controller;
    }

    /** Waits until the app has logged in and shows home, as each start of MainActivity ends. */
    public static void awaitHome(MainActivity main) {
        await(() -> main.getSupportFragmentManager().findFragmentByTag("mHF") != null
                && main.findViewById(R.id.rlLoading).getVisibility() != View.VISIBLE);
    }

    /** A sensor's report of its readings. */
    public static void report(String deviceId, String... readings) throws Exception {
        // Request: id=deviceId, then the readings as name/value pairs, e.g. "tmp", "25".
        String[] params = new String[readings.length + 2];
        params[0] = "id";
        params[1] = deviceId;
        System.arraycopy(readings, 0, params, 2, readings.length);
        post(Constants.API_BASE_URL + "/standin/report", params);
    }
}
