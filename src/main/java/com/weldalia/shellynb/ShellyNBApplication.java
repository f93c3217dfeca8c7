/*
 * Replaces the sans typeface with a bundled Roboto Light font once, when the app process starts.
 */
package com.weldalia.shellynb;

import android.app.Application;

import com.weldalia.shellynb.utils.TypefaceUtil;

public class ShellyNBApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        TypefaceUtil.overrideFont(getApplicationContext(), "sans", "fonts/roboto-light.ttf");
    }
}
