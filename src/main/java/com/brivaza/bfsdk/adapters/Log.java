/*
 * Passes messages unchanged to android.util.Log at debug level.
 */
package com.brivaza.bfsdk.adapters;

/**
 * The SDK's logging, written to Android's log.
 */
public final class Log {

    private Log() {
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
