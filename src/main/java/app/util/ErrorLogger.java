package app.util;

import android.util.Log;

/** Writes caught failures and debug lines to the device log. */
public final class ErrorLogger {
    private static final String TAG = "LatestNews";

    private ErrorLogger() {
    }

    public static void log(Throwable t) {
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }

    public static void logException(Throwable t) {
        log(t);
    }

    public static void logError(Throwable t) {
        log(t);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
