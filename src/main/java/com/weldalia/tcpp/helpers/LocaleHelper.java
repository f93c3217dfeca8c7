package com.weldalia.tcpp.helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public final class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * Returns a context whose resources use the given language; meant for attachBaseContext. The
     * process default locale is set to it too.
     */
    public static Context wrap(Context base, String languageCode) {
        // A language only, without region: "pt" gives Portuguese with no country.
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        // A copy, so the base context's own configuration stays unchanged.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        Context context = base.createConfigurationContext(config);
        // Contexts of one configuration share their resources, and Utils.changeLanguage updates
        // those of an activity in place: set the language on them again.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context;
    }
}
