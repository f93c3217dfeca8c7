package com.weldalia.shellynb.helpers;

import android.content.Context;

/**
 * Static helpers only; the private constructor stops anyone creating an instance of it.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    /**
     * Returns a context whose resources use the given language; meant for attachBaseContext. The
     * terms library's helper does the work, so the app and the library switch language alike.
     */
    public static Context wrap(Context base, String languageCode) {
        return com.weldalia.tcpp.helpers.LocaleHelper.wrap(base, languageCode);
    }
}
