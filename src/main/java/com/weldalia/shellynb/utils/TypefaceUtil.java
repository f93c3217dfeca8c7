/*
 * Replaces a system default typeface with one loaded from the app's assets by writing Typeface's
 * private static fields through reflection. From Lollipop on, the whole sSystemFontMap is replaced
 * by a one-entry map holding only the given name. Before Lollipop, the static field whose name
 * equals defaultFontNameToOverride is set directly. Reflection failures are printed or logged, not
 * thrown.
 */
package com.weldalia.shellynb.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class TypefaceUtil {
    /**
     * @param context
     * @param defaultFontNameToOverride (e.g. "monospace")
     * @param customFontFilenameInAssets (e.g. "Font.ttf")
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFilenameInAssets) {
      final Typeface customFontTypeFace = Typeface.createFromAsset(context.getAssets(), customFontFilenameInAssets);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            Map<String, Typeface> newMap = new HashMap<String, Typeface>();
            newMap.put(defaultFontNameToOverride, customFontTypeFace);
            try {
                Field staticField = Typeface.class
                        .getDeclaredField("sSystemFontMap");
                staticField.setAccessible(true);
                staticField.set(null, newMap);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }

        } else {
            try {
                // The name is used as a Java field name, so it must match a static field declared
                // on Typeface exactly, case included; otherwise the failure is only logged.
                final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
                defaultFontTypefaceField.setAccessible(true);
                defaultFontTypefaceField.set(null, customFontTypeFace);
            } catch (Exception e) {
                Log.e(TypefaceUtil.class.getSimpleName(), "Can not set custom font " + customFontFilenameInAssets + " instead of " + defaultFontNameToOverride);
            }

        }

    }
}
