/*
 * Builds a "Class.java:line" tag for one stack frame chosen by index, dropping the package,
 * anonymous-class suffixes and inner-class names, and can prefix that tag onto a message.
 */
package com.weldalia.tcpp.helpers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
Supplementary tool. Helps to get caller of log
 */
public class LogDetails extends Exception
{
    private static final int CALL_STACK_INDEX = 2;
    private final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    String getDetails(String message)
    {
        return "(" + getDetails(CALL_STACK_INDEX) + ") -> " + message;
    }

    String getDetails(int index)
    {
        // The index counts from this method's own frame: 0 is here, 1 is its caller, and 2 is the
        // caller's caller.
        StackTraceElement[] ste = new Throwable().getStackTrace();

        if (ste.length <= index) return "UNKNOWN:0";

        String stackInfo = extractClassName(ste[index]);
        if (stackInfo.contains("$"))
        {
            stackInfo = stackInfo.split("\\$")[0];
        }

        stackInfo += ".java" + ":" + ste[index].getLineNumber();

        return stackInfo;
    }

    private String extractClassName(StackTraceElement ste)
    {
        String className = ste.getClassName();
        Matcher m = ANONYMOUS_CLASS.matcher(className);

        if (m.find())
        {
            className = m.replaceAll("");
        }

        return className.substring(className.lastIndexOf('.') + 1);
    }

}
