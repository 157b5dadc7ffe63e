/*
 * Sends error messages to the Android log under the tag mpclient, while debug messages are
 * dropped.
 */
package com.zallevia.mpclient.util;

import android.util.Log;

public class Logger {

    public static void debug(String message) {
        // debug output is disabled
    }

    public static void error(String message) {
        Log.e("mpclient", message);
    }
}
