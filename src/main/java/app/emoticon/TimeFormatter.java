package app.emoticon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the time header of a chat row.
 */
public final class TimeFormatter {

    public static String format(long timeMillis) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Uses the
        // default time zone and locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timeMillis));
    }
}
