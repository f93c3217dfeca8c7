/*
 * Writes debug messages at error level under one tag, prefixed with a caller tag, only while
 * TCAndPP.isDebuggable is set.
 */
package com.weldalia.tcpp.helpers;

import android.util.Log;

import com.weldalia.tcpp.TCAndPP;

public final class MyLogger
{

    public static void logWithCaller(String msg)
    {
        // Frame 2 is whoever called logWithCaller.
        String callerDetails = (new LogDetails()).getDetails(2);
        Log.e("TCAndPP", "(" + callerDetails + ") -> " + msg);
    }

    public static void logInfo(String msg)
    {
        if (TCAndPP.isDebuggable) logWithCaller(msg);
    }

    public static void logErr(String msg)
    {
        if (TCAndPP.isDebuggable) logWithCaller(msg);
    }


}
