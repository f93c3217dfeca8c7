package com.weldalia.tcpp.helpers;

import android.webkit.JavascriptInterface;

/*
Supplementary tool. Helps to ping WebView JS functions. I.e. to check if box for confirmation is checked - checked
JS sends there a callback when scroll ended to scrolled
 */
public final class JavaScriptInterface
{
    /**
     * State is static, so every instance and every WebView share one set of flags until clear()
     * resets them.
     */
    private static boolean isScrolled = false;
    private static boolean isRequiredChecked = false;
    private static String acceptedDocs;


    @JavascriptInterface
    public void checked(String box)
    {
        MyLogger.logInfo("checkBoxChecked: " + box);
        // Only a null or the literal "false" unchecks; any other string counts as checked and is
        // kept as the accepted-docs payload.
        if (box == null || box.equals("false"))
        {
            isRequiredChecked = false;
        } else
        {
            acceptedDocs = box;  //here we save info about accepted docs
            isRequiredChecked = true;
        }
    }

    @JavascriptInterface
    public void scrolled(boolean isScrolledFinish)
    {
        MyLogger.logInfo("Scrolled: " + isScrolledFinish);
        isScrolled = isScrolledFinish;
    }

    public static String getChecked()
    {
        // A missing value or the JS string "null" becomes "[]", so callers always get a
        // JSON-array-shaped string.
        if (acceptedDocs == null || acceptedDocs.equalsIgnoreCase("null")) acceptedDocs = "[]";
        return acceptedDocs;
    }

    public static boolean isScrolled()
    {
        return isScrolled;
    }

    public static boolean isRequiredChecked()
    {
        return isRequiredChecked;
    }

    /**
     * Resets to "[]" rather than null, matching what getChecked() would return.
     */
    public static void clear()
    {
        isScrolled = false;
        isRequiredChecked = false;
        acceptedDocs = "[]";
    }

}
