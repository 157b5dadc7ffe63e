/*
 * Static logging by channel. info and error go to android.util.Log when reflection finds that
 * class, and to standard output or error otherwise. Each message is also written to a PrintStream
 * and appended to a text buffer when the streams and buffers maps hold one for its channel. error
 * also marks its channel in errorFlags. The Log lookup runs once in the static initializer and
 * fixes the output path for the life of the process.
 */
package com.zallevia.general;

import com.common.base.util.TextUtil;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;

public class Logger {

    private static Class<?> androidLogClass;
    private static Method infoMethod, errorMethod;
    /**
     * True only when the Log class and both its i and e methods were found.
     */
    private static final boolean logAvailable;

    static {
        logAvailable = initAndroidLog();
    }

    private static HashMap<String, PrintStream> streams = new HashMap<String, PrintStream>();
    private static HashMap<String, String> buffers = new HashMap<String, String>();
    private static HashMap<String, Boolean> errorFlags = new HashMap<String, Boolean>();

    /**
     * Gates only the console or Log output of info. error, streams and buffers ignore it.
     */
    private static boolean enabled = true;

    private static String padTwoDigits(int num) {
        String to_pad = num + "";

        if (to_pad.length() < 2) {
            to_pad = "0" + to_pad;
        }

        return to_pad;
    }

    public static void info(String channel, String message) {
        if (enabled) {
            if (logAvailable) {
                try {
                    // Log.i is static, so invoke ignores the class passed as its receiver.
                    infoMethod.invoke(androidLogClass, channel, message);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println(channel + ": " + message);
            }
        }

        PrintStream str = streams.get(channel);

        if (str != null) {
            str.println(timestamp() + " # " + channel + ": " + message);
        }

        appendToBuffer(channel, message);
    }

    private static boolean initAndroidLog() {

        try {
            androidLogClass = Class.forName("android.util.Log");
            infoMethod = androidLogClass.getMethod("i", String.class, String.class);
            errorMethod = androidLogClass.getMethod("e", String.class, String.class);

        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    /**
     * Month and day are not padded, while hour, minute and second are, as in month.day. -
     * 09:05:02.
     */
    private static String timestamp() {
        final Calendar now = Calendar.getInstance();
        final String min = padTwoDigits(now.get(Calendar.MINUTE));
        final String hour = padTwoDigits(now.get(Calendar.HOUR_OF_DAY));
        final String sec = padTwoDigits(now.get(Calendar.SECOND));
        final String month = "" + (now.get(Calendar.MONTH) + 1);
        return month + "." + now.get(Calendar.DAY_OF_MONTH) + ". - " + hour + ":" + min + ":" + sec;
    }

    public static void error(String from, String message) {
        if (logAvailable) {
            try {
                errorMethod.invoke(androidLogClass, from, "ERROR: " + message);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            System.err.println(from + " - ERROR: " + message);
        }

        PrintStream str = streams.get(from);

        if (str != null) {
            str.println("ERROR " + timestamp() + " # " + from + ": " + message);
        }

        // The flag is only ever set in this class, never cleared.
        errorFlags.put(from, true);

        appendToBuffer(from, message);
    }

    private static void appendToBuffer(String channel, String message) {
        // Text is appended only for channels already present in the map. The lock keeps concurrent
        // appends from losing text.
        synchronized (buffers) {
            String buffer = buffers.get(channel);

            if (buffer == null) {
                return;
            }

            buffer += timestamp() + " # " + channel + ": " + message + TextUtil.LINE_SEPARATOR;

            buffers.put(channel, buffer);
        }
    }
}
