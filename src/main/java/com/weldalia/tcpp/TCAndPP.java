/*
 * Runs a consent flow for terms and conditions and a privacy policy. It asks a server for the
 * current policy versions, caches them in Preferences and starts activities that show the texts or
 * report the result. The login check compares server or cached versions with those the user last
 * agreed, then starts MainActivityTCPP for a newer policy or Fake/FakeFalse when there is nothing
 * to show. Registration fetches versions for a fixed service user and opens RegisterReadTCPP for
 * each policy not yet agreed; onConfirmRegistration then stores the agreed versions per user and
 * posts them to the server. Most state is static and so shared by all instances, so an entry
 * method must set the context before any network helper reads it.
 */
package com.weldalia.tcpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.weldalia.tcpp.helpers.JavaScriptInterface;
import com.weldalia.tcpp.helpers.MyLogger;
import com.weldalia.tcpp.helpers.Preferences;
import com.weldalia.tcpp.helpers.Utils;
import com.weldalia.tcpp.helpers.VolleySingleton;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class TCAndPP {

    /**
     * Passed to each startActivityForResult call here so the caller's onActivityResult can tell
     * the consent result from its own requests.
     */
    public static final int TCPP_REQUEST_CODE = 666;
    public static boolean isDebuggable;
    /**
     * The three path segments below are appended to R.string.base_url to form the request URLs.
     */
    private static final String getAgreedUrl = "readLastAgreedTexts/";
    private static final String baseCheckUrl = "checkNewVersion/";
    private static final String reportLink = "userAgreed";
    /**
     * Used as the last path segment in place of a user name in the register version requests.
     */
    private static final String serviceUser = "Az_Sum_Malko_Julto_Cherno_Patence_V_weldalia";

    /**
     * Static although instance methods assign it through this.username, so the last user passed to
     * any instance is what getUsername returns everywhere.
     */
    private static String username;
    private static boolean isCustomLanguage;
    /**
     * Register-flow agreement state, visible to other classes in the package;
     * getVersionsForRegister sets both flags to true when the server offers nothing to agree to.
     */
    protected static boolean isOnRegisterAgreedPP;
    protected static boolean isOnRegisterAgreedTC;
    /**
     * Versions that onConfirmRegistration saves as the user's agreed PP and TC versions.
     */
    protected static int isOnRegisterAgreedPPVersion;
    protected static int isOnRegisterAgreedTCVersion;
    /**
     * True when the register check found no policies; onConfirmRegistration then stores and sends
     * nothing.
     */
    protected static boolean isFake;
    protected static String language;
    /**
     * Hex colour strings; each setColor method replaces a background and its text colour together.
     */
    protected static String colorDecline = "#cc0000";
    protected static String colorAgree = "#75D471";
    protected static String colorBorderAndClose = "#9A9A9A";
    protected static String colorDeclineText = "#ffffff";
    protected static String colorAgreeText = "#ffffff";
    protected static String colorBorderAndCloseText = "#ffffff";
    /**
     * JSON array text of checkbox data posted with an agreement; a null value or the text "null"
     * is replaced by "[]" before sending.
     */
    protected static String checkboxesTC;
    protected static String checkboxesPP;
    /**
     * Activity set by each entry method; the network callbacks use it to start activities and read
     * resources.
     */
    private Activity context;
    /**
     * Built by the read methods before the request is sent, then launched from the
     * getLastAgreedTexts response.
     */
    private Intent readIntent;

    public static final String PUBLIC_KEY = "30820222300d06092a864886f70d01010105000382020f003082020a0282020100c001dbf47d31c40ab05f78ffa386e1d4b4c6e6b83254a60cadb475c52cc0378cb8b7569c1c32f1db408eb047b0fa0ccd3ad7416cccf1d0f3105eba1f8f1d0430e52961bb021a90e2a50d976bb7f980bfe8083b330d772477e9ddf7ceb1be186b59b22d66974f68ded6f634c530142801616df8a66f3900b00cebed0f40f78bf8222fe34821bbc10204aa5cf6719f17a93e07c67c555b085a937f1ac9173ec0b4d815ea41ff9d0fe1dd6429e021414c0ac0e3a62a585b892d410531adf197af33caee18b9b436111df8147ef61700f451dc21c3a8ae9c99ed3acc71b686a4b6768eff0281fbe3c094fe95af3afa04400543f08acf2b506da7233ccd5fb158a499ed43a1a6786292170227584aad48c10998f6ccdbb610ad737d352f1c4810f770a2e6fe6bbdc748a388835d318467e0ec46fb4af7e8132e0396af98cc6a7b3d18c3a5eefaed1905da2ae89d9d7cb6b95735af0903db05dcc0ca069c76e8444d2245c664357bff43d71e005ce0dd51c3ce827cc5fc216550607e98a480b8ee8642bda1b9ef8ba6cd1282bd42102d54a53fdf9533a44652fb105370f827e99bc300a0bc1a46bffd05f76353e61e0bb4a61d763dd5482bec5a09bfb90dd8eab27f8139aef1ab92958aa251bbdd944f137709864f3059aceee4072a689cb8f35dc17b986f9b60fc06fb17f9a3b3f0a9b7ceeae76a5ff5c872b135d20c269a8f6d1a530203010001";

    /**
     * Resets the static register flags and the JavaScriptInterface state, so a new instance does
     * not inherit an agreement left by an earlier register flow and pass isNewUserAgreed early.
     */
    public TCAndPP() {
        isOnRegisterAgreedTC = false;
        isOnRegisterAgreedPP = false;
        isFake = false;
        JavaScriptInterface.clear();
    }

    /**
     * Set debuggable mode on and off
     *
     * @param isDebug Simple boolean value
     */
    public static void setDebuggable(boolean isDebug) {
        // Static flag, so it applies to every instance at once.
        TCAndPP.isDebuggable = isDebug;
        MyLogger.logInfo("Debuggable: " + isDebug);
    }

    public static void setSlug(Context context, String slug) {
        Preferences.updateSlug(context, slug);
    }

    /**
     * Fetches the current policy versions and opens the register screens for the ones not yet agreed.
     */
    public void startTCAndPPOnStartRegister(Activity context) {
        // The context must be set first, because getVersionsForRegister reads base_url and the app
        // name through it.
        this.context = context;
        getVersionsForRegister();
    }

    public void setColorAgree(String background, String text) {
        colorAgree = background;
        colorAgreeText = text;
    }

    public void setColorDecline(String background, String text) {
        colorDecline = background;
        colorDeclineText = text;
    }

    public void setColorBorderAndClose(String background, String text) {
        colorBorderAndClose = background;
        colorBorderAndCloseText = text;
    }

    public void startTCAndPPOnStartRegister(Activity context, String language) {
        // Saving the language and setting isCustomLanguage makes the version URLs use the saved
        // language instead of Utils.getLanguage().
        Preferences.updateLanguage(context, language);
        isCustomLanguage = true;
        this.language = language;

        // Sets the process default locale and applies it to this activity's resources, so
        // localized strings such as the no-internet alert follow the chosen language.
        Locale locale = new Locale(language);

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        startTCAndPPOnStartRegister(context);
    }

    /**
     * Called when authentication registration was confirmed
     *
     * @param context calling activity
     */
    public void onConfirmRegistration(Activity context, String username) {
        this.context = context;
        this.username = username;
        if (!isFake) {
            // If both policies were agreed, the agreed versions are saved under the encoded
            // username and one report per policy is posted with the plain name (1 is privacy, 2 is
            // terms). Otherwise versions are fetched again and the policy still missing is
            // reopened.
            if (isNewUserAgreed()) {
                Preferences.updateUserVersionPP(context.getApplicationContext(), getUsername(), isOnRegisterAgreedPPVersion);
                Preferences.updateUserVersionTC(context.getApplicationContext(), getUsername(), isOnRegisterAgreedTCVersion);
                sendInfoToServerRegister(1, getPlainUsername());
                sendInfoToServerRegister(2, getPlainUsername());
            } else {
                getVersionsForRegister();
            }
        }
    }

    private void sendInfoToServerRegister(final int ppOrTc, final String username) {
        // Normalises the checkbox data before the request is queued, so getParams never sends
        // null.
        if (checkboxesPP == null || checkboxesPP.equalsIgnoreCase("null")) {
            checkboxesPP = "[]";
        }
        if (checkboxesTC == null || checkboxesTC.equalsIgnoreCase("null")) {
            checkboxesTC = "[]";
        }

        // POST to base_url + "userAgreed"; the response and any error are only logged, and a
        // failed report is not retried.
        VolleySingleton.getInstance(context).addToRequestQueue(new StringRequest(Request.Method.POST, getContext().getResources().getString(R.string.base_url) + reportLink, response -> MyLogger.logInfo("Send data response:" + response), error -> MyLogger.logErr("Error volley response: " + error)) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("user_name", "" + username);
                // A ppOrTc of 1 selects the privacy id and checkbox data; any other value selects
                // terms, for example 2 gives Preferences.getIdTC.
                map.put("id", (ppOrTc == 1) ? Preferences.getIdPP(context) : Preferences.getIdTC(context));
                map.put("data", "" + ((ppOrTc == 1) ? checkboxesPP : checkboxesTC));
                MyLogger.logInfo(map.toString());
                return map;
            }
        });
    }

    public void onConfirmRegistration(Activity context, String username, String language) {
        // A blank language keeps the current locale; a null language throws at trim().
        if (!language.trim().isEmpty()) {
            Preferences.updateLanguage(context, language);
            isCustomLanguage = true;
            this.language = language;

            Locale locale = new Locale(language);

            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
        onConfirmRegistration(context, username);
    }

    /**
     * Returns true if both policies are accepted
     */
    public boolean isNewUserAgreed() {
        // Both flags are static, so this reflects the most recent register check made by any
        // instance.
        return isOnRegisterAgreedTC && isOnRegisterAgreedPP;
    }

    /**
     * Opens ReadTCPP in read-only mode with the last agreed Terms & Conditions.
     **/
    public void readTC(Activity context, String username) {
        this.username = username;
        TCAndPP.this.context = context;
        // readIntent must exist before the request, because the response callback starts it; it
        // opens only when parseResponse stores a valid version.
        readIntent = new Intent(TCAndPP.this.context.getApplicationContext(), ReadTCPP.class);
        readIntent.putExtra("load", "tc");
        MyLogger.logInfo("Loading TC read only mode");
        getLastAgreedTexts(this.username);
    }

    public void readTC(Activity context, String username, String language) {
        // Unlike the startOnLogin and onConfirmRegistration overloads, the read overloads save the
        // language but leave the Locale unchanged.
        if (!language.trim().isEmpty()) {
            Preferences.updateLanguage(context, language);
            isCustomLanguage = true;
            this.language = language;
        }
        readTC(context, username);
    }

    /**
     * Opens ReadTCPP in read-only mode with the last agreed Privacy Policy.
     **/
    public void readPP(Activity context, String username) {
        this.username = username;
        TCAndPP.this.context = context;
        readIntent = new Intent(TCAndPP.this.context.getApplicationContext(), ReadTCPP.class);
        readIntent.putExtra("load", "pp");
        MyLogger.logInfo("Loading PP read only mode");
        getLastAgreedTexts(this.username);
    }

    public void readPP(Activity context, String username, String language) {
        if (!language.trim().isEmpty()) {
            Preferences.updateLanguage(context, language);
            isCustomLanguage = true;
            this.language = language;
        }
        readPP(context, username);
    }

    public void readSomething(Activity context, String type, String username, String language) {
        if (!language.trim().isEmpty()) {
            Preferences.updateLanguage(context, language);
            isCustomLanguage = true;
            this.language = language;
        }
        readSomething(context, type, username);
    }

    /**
     * The type string becomes the "load" extra unchanged, matching the "tc" and "pp" values used
     * by readTC and readPP.
     */
    public void readSomething(Activity context, String type, String username) {
        this.username = username;
        TCAndPP.this.context = context;
        readIntent = new Intent(TCAndPP.this.context.getApplicationContext(), ReadTCPP.class);
        readIntent.putExtra("load", type);
        MyLogger.logInfo("Loading " + type + " read only mode");
        getLastAgreedTexts(this.username);
    }

    public void startOnLogin(Activity context, String username, String language) {
        if (!language.trim().isEmpty()) {
            Preferences.updateLanguage(context, language);
            isCustomLanguage = true;
            this.language = language;

            Locale locale = new Locale(language);

            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }

        startOnLogin(context, username);

    }

    /**
     * Checks for newer policy versions online, or against the cached versions when offline.
     */
    public void startOnLogin(Activity context, String username) {
        if (context == null) {
            MyLogger.logErr("Passed context = null");
            return;
        }
        this.username = username;
        this.context = context;

        // Online, the server decides; offline, only the versions cached by an earlier
        // parseResponse are compared.
        if (Utils.checkInternetConnection(context)) {
            MyLogger.logInfo("Checking online for new version");
            checkServerForVersion();
        } else {

            // Offline, both cached versions must be known (not -1) and at least one must be newer
            // than the user's agreed one. Example: cached TC 3 and PP 2 against user TC 3 and PP 1
            // makes PP newer, so a toast shows and FakeFalse starts. If either cached version is
            // -1, Fake starts instead.
            if (Preferences.getOfflineVersionTC(this.context) != -1 && Preferences.getOfflineVersionPP(this.context) != -1 &&
                    (Preferences.getOfflineVersionTC(this.context) > Preferences.getUserVersionTC(this.context, getUsername()) || Preferences.getOfflineVersionPP(this.context) > Preferences.getUserVersionPP(this.context, getUsername()))) {
                Utils.showMyErrToast(this.context, this.context.getString(R.string.text_no_internet_alert));
                context.startActivityForResult(new Intent(context.getApplicationContext(), FakeFalse.class), TCPP_REQUEST_CODE);
            } else {
                context.startActivityForResult(new Intent(context.getApplicationContext(), Fake.class), TCPP_REQUEST_CODE);
            }
        }
    }

    private void startOnlineLib() {
        Intent intent = new Intent(context.getApplicationContext(), MainActivityTCPP.class);
        // Privacy is checked first, so terms are shown only once privacy is up to date. A policy
        // counts only when its cached version is above 0, for example user PP 1 against cached 2
        // loads "pp".
        if (Preferences.getUserVersionPP(getContext(), getUsername()) < Preferences.getOfflineVersionPP(getContext()) && Preferences.getOfflineVersionPP(getContext()) > 0) {
            intent.putExtra("load", "pp");
            MyLogger.logInfo("Loading PP online mode");
            context.startActivityForResult(intent, TCPP_REQUEST_CODE);
        } else if (Preferences.getUserVersionTC(getContext(), getUsername()) < Preferences.getOfflineVersionTC(getContext()) && Preferences.getOfflineVersionTC(getContext()) > 0) {
            intent.putExtra("load", "tc");
            MyLogger.logInfo("Loading TC online mode");
            context.startActivityForResult(intent, TCPP_REQUEST_CODE);
        } else {
            // Both policies are current or unknown, so Fake returns a result without showing any
            // text.
            context.startActivityForResult(new Intent(context.getApplicationContext(), Fake.class), TCPP_REQUEST_CODE);
        }
    }

    private void startOnlineLibForRegister() {
        // Starts at most one activity, privacy first; when both flags are true, nothing is
        // started.
        if (!isOnRegisterAgreedPP) {
            Intent intent = new Intent(context.getApplicationContext(), RegisterReadTCPP.class);
            intent.putExtra("load", "pp");
            MyLogger.logInfo("Loading PP online mode register");
            context.startActivity(intent);
        } else if (!isOnRegisterAgreedTC) {
            Intent intent = new Intent(context.getApplicationContext(), RegisterReadTCPP.class);
            intent.putExtra("load", "tc");
            MyLogger.logInfo("Loading TC online mode register");
            context.startActivity(intent);
        }
    }

    public static String getUsername() {
        // The encoded form keys the per-user preferences and the version URL; getPlainUsername
        // gives the raw form used in the POST body.
        return Utils.encodeUsername(username);
    }

    public static String getPlainUsername() {
        return username;
    }

    public Context getContext() {
        return context;
    }

    // Returns true when a valid terms or privacy version was stored
    private boolean parseResponse(String response) {
        boolean tcUpdated = false;
        try {
            // Terms are handled before privacy, so terms may already be saved when privacy is read
            // or when a JSON error occurs.
            JSONObject json = new JSONObject(response);
            JSONObject privacy = json.optJSONObject("privacy");
            JSONObject tc = json.optJSONObject("terms");
            int versionTC = -1;
            int versionPP = -1;

            if (tc != null) {
                versionTC = tc.optInt("version", -1);
                MyLogger.logInfo(versionTC + "");

                // Only a positive version is cached; the url has single quotes removed, and url,
                // id and content are each stored only when present and non-empty.
                if (versionTC > 0) {
                    Preferences.updateOfflineVersionTC(getContext(), versionTC);
                    String url = tc.optString("url", "ERR null").replace("'", "");
                    MyLogger.logErr(url);
                    if (!url.isEmpty() && !url.equals("ERR null")) {
                        Preferences.updateLinkTC(getContext(), url);
                    }
                    String id = tc.optString("id", "");
                    if (id.length() > 0) {
                        Preferences.updateIdTC(getContext(), id);
                    }

                    String content = tc.optString("content", "ERR null");
                    if (!content.isEmpty() && !content.equals("ERR null")) {
                        Preferences.updateOfflineTC(getContext(), content);
                    }

                    tcUpdated = true;
                } else {
                    Preferences.updateIdTC(getContext(), "ERR null");
                    Preferences.updateLinkTC(getContext(), "ERR null");
                    Preferences.updateOfflineTC(getContext(), "ERR null");
                }

            }
            if (privacy != null) {
                versionPP = privacy.optInt("version", -1);

                MyLogger.logInfo(versionPP + "");

                if (versionPP > 0) {
                    Preferences.updateOfflineVersionPP(getContext(), versionPP);
                    String url = privacy.optString("url", "ERR null").replace("'", "");
                    MyLogger.logErr(url);
                    if (!url.isEmpty() && !url.equals("ERR null")) {
                        Preferences.updateLinkPP(getContext(), url);
                    }
                    String id = privacy.optString("id", "");
                    if (id.length() > 0) {
                        Preferences.updateIdPP(getContext(), id);
                    }

                    String content = privacy.optString("content", "ERR null");
                    if (!content.isEmpty() && !content.equals("ERR null")) {
                        Preferences.updateOfflinePP(getContext(), content);
                    }

                    // Returns as soon as a valid privacy version is stored, whatever happened to
                    // terms.
                    return true;
                } else {
                    Preferences.updateIdPP(getContext(), "ERR null");
                    Preferences.updateLinkPP(getContext(), "ERR null");
                    Preferences.updateOfflinePP(getContext(), "ERR null");
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            MyLogger.logErr("JSON reading error! " + e.toString());
        }
        return tcUpdated;
    }

    private void checkServerForVersion() {
        // URL is base_url + "checkNewVersion/" + app name + "/1/" + language + "/" + encoded
        // username.
        String link = getContext().getResources().getString(R.string.base_url) + baseCheckUrl + Utils.getApplicationName(context) + "/1/" + (isIsCustomLanguage() ? Preferences.getLanguage(getContext()) : Utils.getLanguage()) + "/" + getUsername();
        MyLogger.logInfo("Request send to: " + link);
        VolleySingleton.getInstance(context).addToRequestQueue(new StringRequest(Request.Method.POST, link, response -> {
                    MyLogger.logInfo("Response: " + response);
                    // A null response or an empty array "[]" means there is nothing to agree to,
                    // so Fake starts.
                    if (response != null && !response.equals("[]")) {
                        if (parseResponse(response)) {
                            startOnlineLib();
                        } else {
                            context.startActivityForResult(new Intent(context.getApplicationContext(), Fake.class), TCPP_REQUEST_CODE);
                        }
                    } else {
                        context.startActivityForResult(new Intent(context.getApplicationContext(), Fake.class), TCPP_REQUEST_CODE);
                    }
                },
                error -> {
                    // The versions cached before decide, so the caller still gets a result.
                    MyLogger.logErr("Error volley response: " + error.toString());
                    startOnlineLib();
                }));
    }

    public static boolean isIsCustomLanguage() {
        return isCustomLanguage;
    }

    private void getVersionsForRegister() {
        String link = getContext().getResources().getString(R.string.base_url) + baseCheckUrl + Utils.getApplicationName(context) + "/1/" + (isIsCustomLanguage() ? Preferences.getLanguage(getContext()) : Utils.getLanguage()) + "/" + serviceUser;
        MyLogger.logInfo("Request send to: " + link);
        VolleySingleton.getInstance(context).addToRequestQueue(new StringRequest(Request.Method.POST, link, response -> {
                    // A null response returns without starting anything, leaving the register
                    // flags unchanged.
                    if (response == null) {
                        return;
                    }
                    // An empty array or a response with no valid version counts as already agreed:
                    // isFake is set, startOnlineLibForRegister opens nothing and
                    // onConfirmRegistration skips storing.
                    if (response.equals("[]")) {
                        isOnRegisterAgreedTC = true;
                        isOnRegisterAgreedPP = true;
                        isFake = true;
                    } else if (!parseResponse(response)) {
                        isOnRegisterAgreedTC = true;
                        isOnRegisterAgreedPP = true;
                        isFake = true;
                    }
                    startOnlineLibForRegister();
                },
                error -> {
                    // On a network error only a toast is shown; no register screen opens and the
                    // flags keep their earlier values.
                    MyLogger.logErr("Error volley response: " + error.toString());
                    Utils.showMyErrToast(getContext(), getContext().getString(R.string.text_no_internet_alert));
                }));
    }

    private void getLastAgreedTexts(final String username) {
        // URL is base_url + "readLastAgreedTexts/" + app name + "/" + the encoded form of the
        // given username.
        String link = getContext().getResources().getString(R.string.base_url) + getAgreedUrl + Utils.getApplicationName(context) + "/" + Utils.encodeUsername(username);
        MyLogger.logInfo("Request read send to: " + link);
        VolleySingleton.getInstance(context).addToRequestQueue(new StringRequest(Request.Method.POST, link, response -> {
                    MyLogger.logInfo("Log log response read :" + response);
                    if (response == null) {
                        return;
                    }
                    // readIntent is started without a request code, so the caller gets no result
                    // back; an empty array or a failed parse opens nothing.
                    if (!response.equals("[]")) {
                        if (parseResponse(response)) {
                            context.startActivity(readIntent);
                        }
                    }
                },
                error -> MyLogger.logErr("Error volley response: " + error.toString())));
    }

    private void getReadVersionsForRegister() {
        // Uses the same register URL as getVersionsForRegister, but a valid response opens
        // readIntent, which a read method must already have built.
        String link = getContext().getResources().getString(R.string.base_url) + baseCheckUrl + Utils.getApplicationName(context) + "/1/" + (isIsCustomLanguage() ? Preferences.getLanguage(getContext()) : Utils.getLanguage()) + "/" + serviceUser;
        MyLogger.logInfo("Request read send to: " + link);
        VolleySingleton.getInstance(context).addToRequestQueue(new StringRequest(Request.Method.POST, link, response -> {
                    MyLogger.logInfo("Log log response read :" + response);
                    if (response == null) {
                        return;
                    }
                    if (!response.equals("[]")) {
                        if (parseResponse(response)) {
                            context.startActivity(readIntent);
                        }
                    }
                },
                error -> MyLogger.logErr("Error volley response: " + error.toString())));
    }

}
