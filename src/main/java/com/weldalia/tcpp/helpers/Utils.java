package com.weldalia.tcpp.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.Locale;

public final class Utils {

    private Utils() {
    }

    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service the device counts as offline.
        if (cm == null) return false;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void showMyErrToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Percent-encodes the user name (UTF-8, spaces as %20) so it can be a URL path segment and a
     * preference key prefix. A null name stays null.
     */
    public static String encodeUsername(String username) {
        if (username == null) return null;
        // "a b" becomes "a%20b"; letters, digits and -_.~ are kept as they are.
        return Uri.encode(username);
    }

    /**
     * The app slug stored by TCAndPP.setSlug, or the package name when none was stored.
     */
    public static String getApplicationName(Context context) {
        String slug = Preferences.getSlug(context);
        if (slug.equals(Preferences.EMPTY)) {
            return context.getPackageName();
        }
        return slug;
    }

    public static String getLanguage() {
        // Follows Locale.setDefault, which changeLanguage and LocaleHelper.wrap both call.
        return Locale.getDefault().getLanguage();
    }

    /**
     * Applies the language TCAndPP stored in the preferences to the activity's resources.
     */
    public static void changeLanguage(Activity activity) {
        String language = Preferences.getLanguage(activity);
        // getLanguage lower-cases the missing-value marker too.
        if (language.isEmpty() || language.equalsIgnoreCase(Preferences.EMPTY)) return;
        // Language only, without region; the process default changes as well.
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        // Updated in place below, so every context sharing these resources switches language.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Without a focused view the decor view's window token is used.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without the service nothing is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
