/*
 * Gathers the app's shared static helpers: filtered debug logging, language switching with a
 * picker dialog, alert dialogs and loading overlays, input checks, hashing, URL and time-zone
 * conversion, and broadcasts to MainActivity. Device facts come from parallel string and typed
 * arrays in resources, loaded all at once by loadArrayResources and read by index. An entry's
 * position in devicesToLookFor selects the matching entry in each other array. Each lookup reloads
 * everything when its own array is null, so calls need no order. readAssetFile alone needs init to
 * have run first, because it reads assets through the stored MainActivity. All state is held in
 * static fields shared by every caller.
 */
package com.weldalia.shellynb.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.weldalia.shellynb.R;
import com.weldalia.shellynb.activities.MainActivity;
import com.weldalia.shellynb.adapters.LanguagesAdapter;
import com.weldalia.shellynb.items.ShellyDevice;
import com.android.volley.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    /**
     * Caller prefixes allowed through to the log; logWithCaller drops any message whose caller
     * details start with none of these.
     */
    private static final String[] onlyLogThese = {"ApiProxy", "MyVolley", "MainActivity", "ProfileFragment"};
    /**
     * Set only by init; readAssetFile dereferences it, so init must come first.
     */
    private static MainActivity mActivity;
    /**
     * The three token fields live in memory only and start as empty strings until their setters
     * run.
     */
    private static String accessToken = "";
    private static String refreshToken = "";
    private static String accessTokenType = "";
    /**
     * These lists and arrays stay null until loadArrayResources fills them; lists at the same
     * index describe the same device type or language.
     */
    private static List<String> enabledLanguageCodes;
    private static List<String> enabledLanguageNames;
    private static List<String> devicesToLookFor;
    private static List<String> narrowBandDevices;
    private static List<String> devicesWithHumidityThreshold;
    private static List<String> devicesWithTemperatureThreshold;
    private static List<String> devicesWithSettableSettings;
    private static List<String> devicesWithRainMode;
    private static TypedArray enabledLanguageFlags;
    private static TypedArray deviceNames;
    private static TypedArray dashboardLayouts;
    private static TypedArray fragmentLayouts;
    private static TypedArray icons;
    private static TypedArray descriptions;
    private static String[] useCases;
    private static String[] deviceCategories;
    /**
     * A plain flag kept for other classes through isLocaleChanged and setLocaleChanged; nothing
     * else in this class reads it.
     */
    private static boolean localeChanged = false;
    /**
     * Kept static so selectLanguage can tell whether a picker is already on screen and avoid
     * opening a second one.
     */
    private static Dialog selectLanguageDialog;
    private static String selectedLanguage;

    /**
     * Stores the activity whose asset manager readAssetFile uses.
     */
    public static void init(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Reads the asset as UTF-8 and returns its text, or an empty string if it cannot be opened or
     * read.
     */
    public static String readAssetFile(String assetName) {
        StringBuilder buf = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(mActivity.getAssets().open(assetName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // readLine strips line endings and none are added back, so lines "a" and "b" come
                // back as "ab".
                buf.append(line);
            }
        } catch (IOException e) {
            Utils.logData("Failed opening asset " + assetName + ": " + e.getMessage());
            e.printStackTrace();
            return "";
        }

        return buf.toString();
    }

    /**
     * Writes at error level under the "ShellyCloud" tag, and only when the caller details from
     * LogDetails start with an entry of onlyLogThese; the loop breaks after the first match, so a
     * message is logged at most once.
     */
    public static void logWithCaller(String text, int stackOffset) {
        String callerDetails = new LogDetails().getDetails(stackOffset);
        for (String filter : onlyLogThese) {
            if (callerDetails.startsWith(filter)) {
                Log.e("ShellyCloud", "(" + callerDetails + ") -> " + text);
                break;
            }
        }
    }

    /**
     * Logs only in debuggable builds; stack offset 2 is passed for callers who call logData
     * directly.
     */
    public static void logData(String theText) {
        if (MainActivity.isDebuggable) logWithCaller(theText, 2);
    }

    public static void logData(String text, int stackOffset) {
        if (MainActivity.isDebuggable) logWithCaller(text, stackOffset);
    }

    public static void logIntentExtras(Intent intent, String msg) {
        if (intent == null || intent.getExtras() == null) return;

        // Skips null extras; each value is logged through its toString with offset 3, one frame
        // more than plain logData, since the call goes through this method.
        for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            if (value == null) continue;
            String sValue = value.toString();
            // Values longer than 50 characters are cut to their first 50 followed by "...", so a
            // 60-character token logs as 50 characters plus the dots.
            logData((msg.length() > 0 ? msg + " " : "") + "intent[" + key + "] = " + (sValue.length() > 50 ? sValue.substring(0, 50) + "..." : sValue), 3);
        }
    }

    /**
     * Sets both the JVM default locale and the locale of the context's resources, so later string
     * lookups on that context use the new language.
     */
    public static void changeLanguage(Context context, String lang) {
        Utils.logData("Changing locale to " + lang);
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = context.getResources().getConfiguration();
        config.locale = myLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    /**
     * Unlike the String overload, this one leaves Locale.getDefault unchanged and only updates the
     * context's resource configuration.
     */
    public static void changeLanguage(Context context, Locale locale) {
        Resources res = context.getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.setLocale(locale);
        res.updateConfiguration(conf, dm);
    }

    public static Resources getLocalisedResources(Context context, Locale desiredLocale) {
        Configuration conf = context.getResources().getConfiguration();
        // Copies the configuration so setting the locale does not alter the context's own shared
        // configuration object.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        // The returned Resources belong to a new context built for the desired locale; the
        // caller's context keeps its language.
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    /**
     * Fetches one string in the named language without switching the app's language, e.g. the
     * picker title in the language just tapped.
     */
    public static String getLocalisedString(Context context, int resID, String locale) {
        Resources resources = getLocalisedResources(context, new Locale(locale));
        return resources.getString(resID);
    }

    public static void selectLanguage(final Activity activity, final Response.Listener<String> listener) {
        // A new picker is built only when none exists or the old one is no longer showing, so
        // repeated calls never stack dialogs.
        if (selectLanguageDialog == null || !selectLanguageDialog.isShowing()) {
            selectLanguageDialog = new Dialog(activity, getDialogTheme());
            selectLanguageDialog.setContentView(R.layout.custom_dialog_language_settings);

            // The stored language preference, with "en" when none is saved, is what the adapter
            // first marks as selected.
            selectedLanguage = Preferences.getString(activity, "userLanguage", "en");

            Objects.requireNonNull(selectLanguageDialog.getWindow()).getAttributes().gravity = Gravity.CENTER;
            selectLanguageDialog.setCancelable(true);

            TextView tvDialogTitle = selectLanguageDialog.findViewById(R.id.tvWelcome);
            tvDialogTitle.setText(R.string.label_App_language);
            final ListView listView = selectLanguageDialog.findViewById(R.id.gv_flags);
            final LanguagesAdapter langAdapter = new LanguagesAdapter(activity, selectedLanguage);
            // Positions in this list match the rows of the adapter, so a tapped position maps
            // straight to a language code.
            final List<String> enabledLanguages = Arrays.asList(activity.getResources().getStringArray(R.array.languagesEnabled));
            Utils.logData("Enabled languages" + enabledLanguages);
            listView.setAdapter(langAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                selectedLanguage = enabledLanguages.get(position);
                if (!enabledLanguages.contains(selectedLanguage)) {
                    Utils.logData("Language " + selectedLanguage + " (" + position + ") not enabled");
                    selectedLanguage = "";
                } else {
                    langAdapter.setSelectedLanguage(selectedLanguage);
                    TextView tvTitle = selectLanguageDialog.findViewById(R.id.tvWelcome);
                    // Retitles the dialog in the tapped language as a preview; the app language
                    // only changes on OK.
                    tvTitle.setText(Utils.getLocalisedString(activity.getApplicationContext(), R.string.label_App_language, selectedLanguage));
                }
            });

            View btnOK = selectLanguageDialog.findViewById(R.id.btnOK);
            btnOK.setOnClickListener(v -> {
                // OK saves the code to "userLanguage", applies it to the activity, closes the
                // dialog, then hands the code to the listener if one was given.
                if (enabledLanguages.contains(selectedLanguage)) {
                    Preferences.put(activity, "userLanguage", selectedLanguage);
                    changeLanguage(activity, selectedLanguage);
                    selectLanguageDialog.dismiss();
                    if (listener != null) listener.onResponse(selectedLanguage);
                } else Utils.logData("Language "+selectedLanguage+" not enabled");
            });

            selectLanguageDialog.show();
        }
    }

    /**
     * Returns false when there is no connectivity service or no active network, and otherwise
     * reports whether the active network is connected.
     */
    public static boolean isConnectedToAnyNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * API 22 and later use the app's dialog style; older versions fall back to the device default
     * dark theme.
     */
    public static int getDialogTheme() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 ? R.style.ShellyDialogTheme : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
    }

    public static void showAlertDialog(Context context, String title, String msg, final Runnable runOnOK, final Runnable runOnCancel) {
        // Back and outside taps dismiss the dialog only when no cancel action was given; with a
        // cancel action the user must pick a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, getDialogTheme())
                .setCancelable(runOnCancel == null)
                .setTitle(title)
                .setMessage(msg);

        // Each button appears only when its runnable is given, so passing two nulls shows a dialog
        // with no buttons that is still cancelable.
        if (runOnOK != null) {
            builder.setPositiveButton(R.string.button_OK, (dialog, which) -> runOnOK.run());
        }

        if (runOnCancel != null) {
            builder.setNegativeButton(R.string.button_Cancel, (dialog, which) -> runOnCancel.run());
        }

        // Any exception thrown while creating or showing the dialog is swallowed.
        try {
            builder.create().show();
        } catch (Exception ignored) {
        }
    }

    public static boolean checkValidEmail(String email) {
        String EMAIL_PATTERN = ".+@.+\\.[a-z]+";
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static boolean checkValidPass(String pass) {
        final String PASSWORD_CONTAINS = "0123456789qwertzuiopasdfghjklyxcvbnm_ABCDEFGHIJKLMNOPQRSTUVWXYZ-+#$@%*/$.АаБбВвГгДдЕеЁёЖжЗзИиЙйКкЛлMмНнОоПпРрСсТтУуФфХхЦцЧчШшЩщЪъЫыьЭэЮюЯяёЁ";

        // Needs at least four characters, each found in PASSWORD_CONTAINS; "ab1" fails on length
        // and any space fails because the set holds none.
        if (pass.length() < 4) return false;
        for (int i = 0; i < pass.length(); i++) {
            if (!PASSWORD_CONTAINS.contains(String.valueOf(pass.charAt(i)))) return false;
        }
        return true;
    }

    /**
     * Needs six or more non-space characters including a digit, a lowercase letter, an uppercase
     * letter and a symbol from the listed class; "Abc1#x" passes and "Abc12x" fails for lack of a
     * symbol.
     */
    public static boolean isPasswordGoodEnough(String password) {
        String passwordPattern = "\\A" +
                "(?=\\S*?[0-9])" +          //requires at least one digit
                "(?=\\S*?[a-z])" +          //requires at least one lower case letter
                "(?=\\S*?[A-Z])" +          //requires at least one upper case letter
                "(?=\\S*?[#?!@$%^&*{}()_=/'\"`~:;,.|¿§«»ω⊙¤°℃℉€¥£¢¡®©-])" +
                "\\S{6,}" +                 //will accept any character except spaces, min 6 chars
                "\\z";                      //end of string
        logData("Password matches pattern: " + password.matches(passwordPattern));


        return password.matches(passwordPattern);
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or an
     * empty string if MD5 is unavailable.
     */
    public static String md5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(string.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2) h.insert(0, "0");
                hexString.append(h);
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" time as UTC and writes it in the device's default zone; with
     * the device at UTC+2, a time of 10:00:00 becomes 12:00:00.
     */
    public static String convertToCurrentTimeZone(String orgDate) {
        String retDate = "";
        try {
            SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            TimeZone orgTimeZone = TimeZone.getTimeZone("UTC");
            utcFormat.setTimeZone(orgTimeZone);
            Date date = utcFormat.parse(orgDate);

            SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            TimeZone currentTimeZone = TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getID());
            localFormat.setTimeZone(currentTimeZone);
            if (date != null) {
                retDate = localFormat.format(date);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stays an empty string when parsing throws or yields null.
        return retDate;
    }

    /**
     * Encodes as UTF-8 form data (spaces become "+"); if encoding throws, the input comes back
     * unchanged.
     */
    public static String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Decodes UTF-8 form data; input that fails to decode, such as a stray "%", comes back
     * unchanged.
     */
    public static String urlDecode(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Returns 40 lowercase hex characters of the SHA-1 of the UTF-8 bytes, or the input itself if
     * hashing throws.
     */
    public static String sha1(String input) {
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
            byte[] result = mDigest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();

        } catch (Exception e) {
            return input;
        }
    }

    /**
     * Clears saved devices and sets each listed preference key to null, covering language flags,
     * notifications, rooms, units, credentials, tokens and the API URL.
     */
    public static void clearAllData(Activity activity) {
        Preferences.clearSavedDevices(activity);
        Preferences.setValue(activity, "userLanguageDiffers", null);
        Preferences.setValue(activity, "mailNotifON", null);
        Preferences.setValue(activity, "pushNotifON", null);
        Preferences.setValue(activity, "userRooms", null);
        Preferences.setValue(activity, "selectedRoom", null);
        Preferences.setValue(activity, "hideEmptyRooms", null);
        Preferences.setValue(activity, "lcdF", null);
        Preferences.setValue(activity, "lcdT", null);
        Preferences.setValue(activity, "useFahrenheit", null);
        Preferences.setValue(activity, "userTimezone", null);
        Preferences.setValue(activity, "password", null);
        Preferences.setValue(activity, "refreshToken", null);
        Preferences.setValue(activity, "authToken", null);
        Preferences.setValue(activity, "tokenExpired", null);
        Preferences.setValue(activity, "tokenExpires", null);
        Preferences.setValue(activity, "tokenRequested", null);
        Preferences.setValue(activity, "tokenRequesting", null);
        Preferences.setValue(activity, "tokenType", null);
        Preferences.setValue(activity, "tokenUser", null);
        Preferences.setValue(activity, "userApiUrl", null);
    }

    public static void logOut(Activity activity) {
        clearAllData(activity);
        // Rebuilds the activity after the preferences are cleared, so it starts from the cleared
        // state.
        activity.recreate();
    }

    /**
     * Does nothing when the activity's layout has no rlLoading view.
     */
    public static void showLoading(Activity activity) {
        if (activity.findViewById(R.id.rlLoading) != null)
            activity.findViewById(R.id.rlLoading).setVisibility(View.VISIBLE);
    }

    /**
     * Hides the overlay only when it exists and is visible, using GONE so it takes no layout
     * space.
     */
    public static void hideLoading(Activity activity) {
        if (activity.findViewById(R.id.rlLoading) != null
                && activity.findViewById(R.id.rlLoading).getVisibility() == View.VISIBLE)
            activity.findViewById(R.id.rlLoading).setVisibility(View.GONE);
    }

    /**
     * Each overload broadcasts on MainActivity.cmdReceiverAction with the command in the "type"
     * extra; the overloads differ only in the other extras sent.
     */
    public static void tellMainActivityTo(Context context, String cmd, String deviceID) {
        Intent i = new Intent(MainActivity.cmdReceiverAction);
        i.putExtra("type", cmd);
        i.putExtra("deviceID", deviceID);
        context.sendBroadcast(i);
    }

    public static void tellMainActivityTo(Context context, String cmd, String key, int value) {
        Intent i = new Intent(MainActivity.cmdReceiverAction);
        i.putExtra("type", cmd);
        i.putExtra(key, value);
        context.sendBroadcast(i);
    }

    public static void tellMainActivityTo(Context context, String cmd, String deviceID, String cameFrom) {
        Intent i = new Intent(MainActivity.cmdReceiverAction);
        i.putExtra("type", cmd);
        i.putExtra("deviceID", deviceID);
        i.putExtra("cameFrom", cameFrom);
        context.sendBroadcast(i);
    }

    /**
     * Takes the current epoch milliseconds and subtracts the default zone's offset for now,
     * including DST when in effect; in a zone at +2:00 the result is two hours below
     * System.currentTimeMillis.
     */
    public static long getUTCTimeStamp() {

        Calendar calendar = Calendar.getInstance();
        long timeTemp = calendar.getTimeInMillis();
        logData("current:  " + timeTemp);
        TimeZone timeZone = calendar.getTimeZone();
        int gmtOffset = timeZone.getRawOffset();
        if (timeZone.inDaylightTime(new Date())) {
            gmtOffset = gmtOffset + timeZone.getDSTSavings();
        }
        // Splits the offset into whole hours and leftover minutes so they can be taken off
        // separately; +5:30 gives 5 and 30.
        int offsetInMins = gmtOffset / 1000 / 60;
        int hrs = offsetInMins / 60;
        int mins = offsetInMins % 60;
        System.out.println("offset: " + hrs);
        System.out.println("offset: " + mins);
        calendar.add(Calendar.HOUR_OF_DAY, -hrs);
        calendar.add(Calendar.MINUTE, -mins);
        timeTemp = calendar.getTimeInMillis();
        logData("GMT Time: " + timeTemp);
        return timeTemp;
    }

    /**
     * Parses in with dateFormat, then shifts by timeZoneOut's offset less timeZoneIn's, so the
     * result shows timeZoneOut's clock time. DST is judged at the current moment, not at the
     * parsed date. For example, from UTC to an output zone of +5:30 adds 5 hours and 30 minutes.
     */
    public static Calendar convertTimeZone(String in, String dateFormat, String timeZoneIn, String timeZoneOut) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTimeZone(TimeZone.getTimeZone(timeZoneIn));
            cal.setTimeInMillis(new SimpleDateFormat(dateFormat, Locale.ENGLISH).parse(in).getTime());

            // With equal zone names the parsed moment is returned without any shift.
            if (timeZoneIn.equals(timeZoneOut)) {
                return cal;
            }

            TimeZone zoneOut = TimeZone.getTimeZone(timeZoneOut);
            int offset = zoneOut.getRawOffset();
            if (zoneOut.inDaylightTime(new Date())) {
                offset = offset + zoneOut.getDSTSavings();
            }
            TimeZone zoneIn = TimeZone.getTimeZone(timeZoneIn);
            // The net shift is the output zone's current offset minus the input zone's; from +1:00
            // to -2:30 it is -3:30.
            offset -= zoneIn.getRawOffset() + (zoneIn.inDaylightTime(new Date()) ? zoneIn.getDSTSavings() : 0);
            // Integer division truncates toward zero and the remainder keeps the sign, so -3:30
            // splits into -3 hours and -30 minutes, both added below.
            int hrs = (offset / 1000) / 60 / 60;
            int mins = (offset / 1000) / 60 % 60;
            cal.add(Calendar.HOUR_OF_DAY, hrs);
            cal.add(Calendar.MINUTE, mins);
        } catch (Exception e) {
            // On a parse failure the calendar still holds the current time, so callers get a value
            // rather than an exception.
            logData("Failed to parse date '"+in+"': "+e.getMessage());
            e.printStackTrace();
        }
        return cal;
    }

    /**
     * Formats epoch milliseconds in the default zone with English month and day names; this
     * overload gives year-month-day.
     */
    public static String formatDate(long date) {
        return formatDate(date, "yyyy-MM-dd");
    }

    public static String formatDate(long date, String format) {
        return new SimpleDateFormat(format, Locale.ENGLISH).format(new Date(date));
    }

    /**
     * Handles only "C" and "F"; equal units or any other pair come back unchanged. From C to F,
     * 100 gives 100 * 9 / 5 + 32 = 212.
     */
    public static float convertTemperature(float temperature, String inUnit, String outUnit) {
        if (outUnit.equals(inUnit)) return temperature;
        Utils.logData("Converting " + temperature + " degrees from " + inUnit + " to " + outUnit);
        if ("C".equals(inUnit) && "F".equals(outUnit)) temperature = temperature * 9 / 5 + 32;
        else if ("F".equals(inUnit) && "C".equals(outUnit)) temperature = (temperature - 32) * 5 / 9;
        Utils.logData("Result: " + temperature);
        return temperature;
    }

    public static void animateElement(Activity activity, View view, int animResId) {
        Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), animResId);
        anim.setZAdjustment(Animation.ZORDER_TOP);
        view.startAnimation(anim);
    }

    /**
     * With runImmediately true the callback runs right after the animation starts; otherwise it
     * runs from onAnimationEnd.
     */
    public static void animateElementWithCallback(final Activity activity, final View
            view, int animResId, Runnable afterAnimation, boolean runImmediately) {
        final Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), animResId);
        anim.setZAdjustment(Animation.ZORDER_TOP);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The animation is cancelled at once when the view is not visible, so hidden views
                // are never animated.
                if (view.getVisibility() != View.VISIBLE) anim.cancel();
                else view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (afterAnimation != null && !runImmediately) afterAnimation.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim);
        if (runImmediately && afterAnimation != null) afterAnimation.run();
    }

    /**
     * The token getters and setters below only read and write the in-memory fields; nothing here
     * saves them to preferences.
     */
    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String accessToken) {
        Utils.accessToken = accessToken;
    }

    public static String getAccessTokenType() {
        return accessTokenType;
    }

    public static void setAccessTokenType(String accessTokenType) {
        Utils.accessTokenType = accessTokenType;
    }

    public static String getRefreshToken() {
        return refreshToken;
    }

    public static void setRefreshToken(String refreshToken) {
        Utils.refreshToken = refreshToken;
    }

    /**
     * Reads every device and language array in one pass; each lookup below calls it when its own
     * field is missing, which also refills all the others.
     */
    public static void loadArrayResources(Context context) {
        devicesToLookFor = Arrays.asList(context.getResources().getStringArray(R.array.devicesToLookFor));
        deviceNames = context.getResources().obtainTypedArray(R.array.deviceNames);
        narrowBandDevices = Arrays.asList(context.getResources().getStringArray(R.array.isNarrowBand));
        devicesWithHumidityThreshold = Arrays.asList(context.getResources().getStringArray(R.array.hasHumidityThreshold));
        devicesWithTemperatureThreshold = Arrays.asList(context.getResources().getStringArray(R.array.hasTemperatureThreshold));
        devicesWithSettableSettings = Arrays.asList(context.getResources().getStringArray(R.array.canChangeSettings));
        devicesWithRainMode = Arrays.asList(context.getResources().getStringArray(R.array.hasRainMode));
        enabledLanguageCodes = Arrays.asList(context.getResources().getStringArray(R.array.languagesEnabled));
        enabledLanguageNames = Arrays.asList(context.getResources().getStringArray(R.array.languageNames));
        enabledLanguageFlags = context.getResources().obtainTypedArray(R.array.languageFlags);
        dashboardLayouts = context.getResources().obtainTypedArray(R.array.deviceDashboardLayouts);
        fragmentLayouts = context.getResources().obtainTypedArray(R.array.deviceInfoLayouts);
        icons = context.getResources().obtainTypedArray(R.array.deviceIcons);
        descriptions = context.getResources().obtainTypedArray(R.array.deviceNames);
        useCases = context.getResources().getStringArray(R.array.deviceUseCases);
        deviceCategories = context.getResources().getStringArray(R.array.deviceCategories);
    }

    /**
     * Returns -1 for a type that is not in devicesToLookFor.
     */
    public static int getDeviceLayoutIndex(Context context, String deviceType) {
        if (devicesToLookFor == null || devicesToLookFor.size() == 0) loadArrayResources(context);
        return devicesToLookFor.indexOf(deviceType);
    }

    public static int getDeviceDashboardLayoutID(Context context, String deviceType) {
        if (dashboardLayouts == null || dashboardLayouts.length() == 0) loadArrayResources(context);
        return getDeviceDashboardLayoutID(context, getDeviceLayoutIndex(context, deviceType));
    }

    public static int getDeviceDashboardLayoutID(Context context, int typeIndex) {
        if (dashboardLayouts == null) loadArrayResources(context);
        // getResourceId returns the ht1nb item layout when the entry at that index holds no
        // resource.
        return dashboardLayouts.getResourceId(typeIndex, R.layout.item_device_ht1nb);
    }

    public static int getDeviceInfoFragmentLayoutID(Context context, int typeIndex) {
        if (fragmentLayouts == null) loadArrayResources(context);
        return fragmentLayouts.getResourceId(typeIndex, R.layout.fragment_device_info_sensor);
    }

    public static int getDeviceInfoIcon(Context context, int typeIndex) {
        if (icons == null) loadArrayResources(context);
        return icons.getResourceId(typeIndex, R.drawable.icon_shelly_ht);
    }

    /**
     * Unknown types get the warning icon; known types with no icon entry fall back to the H&T
     * icon.
     */
    public static int getDeviceInfoIcon(Context context, String type) {
        if (icons == null) loadArrayResources(context);
        int index = devicesToLookFor.indexOf(type);
        if (index > -1) return icons.getResourceId(index, R.drawable.icon_shelly_ht);
        else return R.drawable.icon_warning;
    }

    public static String getDeviceDescription(Context context, int typeIndex) {
        if (descriptions == null) loadArrayResources(context);
        return descriptions.getString(typeIndex);
    }

    /**
     * typeIndex must be a valid index into deviceUseCases, since there is no bounds check here.
     */
    public static String getDeviceUseCase(Context context, int typeIndex) {
        if (useCases == null || useCases.length == 0) loadArrayResources(context);
        // typeIndex must be a valid index into deviceUseCases, since there is no bounds check here.
        return useCases[typeIndex];
    }

    public static String getDeviceCategory(Context context, int typeIndex) {
        if (deviceCategories == null || deviceCategories.length == 0) loadArrayResources(context);
        // No bounds check here either; the ShellyDevice overload below returns an empty string for
        // out-of-range or unknown types.
        return deviceCategories[typeIndex];
    }

    public static String getDeviceCategory(Context context, ShellyDevice device) {
        if (deviceCategories == null || deviceCategories.length == 0) loadArrayResources(context);
        int index = devicesToLookFor.indexOf(device.getType());
        if (index > -1 && index < deviceCategories.length) return deviceCategories[index];
        else return "";
    }

    public static boolean isDeviceNarrowBand(Context context, String deviceType) {
        if (narrowBandDevices == null || narrowBandDevices.size() == 0) loadArrayResources(context);
        // A type counts as narrowband only if it is known and its entry at the same index in
        // isNarrowBand is exactly "1".
        return devicesToLookFor.contains(deviceType) && narrowBandDevices.get(devicesToLookFor.indexOf(deviceType)).equals("1");
    }

    public static String getDeviceNameForType(Context context, String deviceType) {
        if (deviceNames == null || deviceNames.length() == 0) loadArrayResources(context);
        // Unknown types give an empty string rather than a name.
        return devicesToLookFor.contains(deviceType) ? deviceNames.getString(devicesToLookFor.indexOf(deviceType)) : "";
    }

    public static boolean deviceHasTemperatureThreshold(Context context, ShellyDevice device) {
        if (devicesWithTemperatureThreshold == null) loadArrayResources(context);
        return devicesWithTemperatureThreshold.contains(device.getType());
    }

    public static boolean deviceHasHumidityThreshold(Context context, ShellyDevice device) {
        if (devicesWithHumidityThreshold == null) loadArrayResources(context);
        return devicesWithHumidityThreshold.contains(device.getType());
    }

    public static boolean deviceCanChangeSettings(Context context, ShellyDevice device) {
        if (devicesWithSettableSettings == null) loadArrayResources(context);
        return devicesWithSettableSettings.contains(device.getType());
    }

    public static boolean deviceHasRainMode(Context context, ShellyDevice device) {
        if (devicesWithRainMode == null) loadArrayResources(context);
        return devicesWithRainMode.contains(device.getType());
    }

    public static String getLanguageNameFor(Context context, String languageCode) {
        if (enabledLanguageNames == null || enabledLanguageNames.size() == 0)
            loadArrayResources(context);
        // Unknown codes give the string "en", not a language name.
        return enabledLanguageCodes.contains(languageCode) ?
                enabledLanguageNames.get(enabledLanguageCodes.indexOf(languageCode)) : "en";
    }

    public static int getFlagForLanguage(Context context, String lang) {
        // Null, empty, the text "null" and codes not enabled all fall back to the UK flag.
        if (lang == null || "null".equals(lang) || lang.length() == 0)
            return R.drawable.flag_uk;

        Utils.logData("Language to find flag for: " + lang);
        if (enabledLanguageFlags == null || enabledLanguageFlags.length() == 0)
            loadArrayResources(context);

        return enabledLanguageCodes.contains(lang) ? enabledLanguageFlags.getResourceId(enabledLanguageCodes.indexOf(lang), R.drawable.flag_uk) : R.drawable.flag_uk;
    }

    public static boolean isDeviceInteresting(Context context, String deviceType) {
        if (devicesToLookFor == null || devicesToLookFor.size() == 0)
            Utils.loadArrayResources(context);
        return devicesToLookFor.contains(deviceType);
    }

    public static boolean isLocaleChanged() {
        return localeChanged;
    }

    public static void setLocaleChanged(boolean localeChanged) {
        Utils.localeChanged = localeChanged;
    }

    /**
     * Lists values from min up to max in steps of step as strings, so 0, 1 and 0.5 give "0.0",
     * "0.5" and "1.0"; step must be positive or the loop never ends.
     */
    public static String[] getFloatList(float min, float max, float step) {
        List<String> choices = new ArrayList<>();

        // The running value is a float sum, so rounding after many steps can decide whether max
        // itself is reached.
        for (float i = min; i <= max; i += step) {
            choices.add(String.valueOf(i));
        }

        return choices.toArray(new String[0]);
    }

    /**
     * Reads hex digits most significant first; "1F" gives 1 * 16 + 15 = 31, and case does not
     * matter because the input is uppercased first.
     */
    public static long hexdec(String input) {
        String digits = "0123456789ABCDEF";
        input = input.toUpperCase();
        long val = 0;
        for (int i = 0; i < input.length(); i++) {
            // A character outside 0-9 and A-F makes indexOf return -1, which is then added as -1.
            int input_val = digits.indexOf(input.charAt(i));
            val = 16 * val + input_val;
        }

        return val;
    }

    /**
     * Returns an empty string for null or empty input and only uppercases the first character,
     * leaving the rest as they are.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Avoids repeating the maker: manufacturer "maker" with model "maker P2" gives "Maker P2", and
     * with model "P2" gives "Maker P2" as well.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
}
