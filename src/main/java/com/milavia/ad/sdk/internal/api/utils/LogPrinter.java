/*
 * Sends formatted debug and error lines to Android's log under one tag.
 */
package com.milavia.ad.sdk.internal.api.utils;

import android.util.Log;

public class LogPrinter {
    private static final String TAG = "milavia";

    public static void d(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // With no args the text is used as it is, so a literal percent sign in a plain message
        // does not make String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
