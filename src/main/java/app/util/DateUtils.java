package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Dates as the device shows them. */
public final class DateUtils {
    private DateUtils() {
    }

    public static boolean isSameDay(Date a, Date b) {
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone zone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone zone) {
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        format.setTimeZone(zone);
        return format.format(date);
    }
}
