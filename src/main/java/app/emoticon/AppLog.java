package app.emoticon;

import android.util.Log;

/**
 * Debug log of the chat views.
 */
public final class AppLog {

    /**
     * Uses tag "IMSDK" at debug level.
     */
    public static void log(String message) {
        log("IMSDK", message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
