/*
 * Builds a log prefix of the form "(Outer.java:line) -> message" that points at whoever called
 * getDetails(String). It reads the current stack trace and reduces that frame's class name to its
 * outermost simple class name, dropping anonymous-class suffixes and the package.
 */
package com.weldalia.shellynb.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogDetails extends Exception {

    private final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");
    /**
     * Frame 0 is getDetails(int) and frame 1 is getDetails(String), so frame 2 is the caller of
     * getDetails(String).
     */
    private static final int CALL_STACK_INDEX = 2;

    String getDetails(String message) {
        return "(" + getDetails(CALL_STACK_INDEX) + ") -> " + message;
    }

    String getDetails(int nestedAmount) {
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();

        if (stackTraceElements.length <= nestedAmount) {
            return "UNKNOWN:0";
        }

        String className = extractClassName(stackTraceElements[nestedAmount]);

        String outerClassName = className.contains("$") ? className.split("\\$")[0] : className;

        return outerClassName + ".java:" + stackTraceElements[nestedAmount].getLineNumber();
    }
    private String extractClassName(StackTraceElement element) {
        String className = element.getClassName();

        Matcher matcher = ANONYMOUS_CLASS.matcher(className);

        if (matcher.find()) {
            className = matcher.replaceAll("");
        }

        return className.substring(className.lastIndexOf('.') + 1);
    }
}
