/*
 * Builds today's date shifted by a day offset as a formatted string, using the default time zone
 * and a new formatter on each call, so no formatter is shared between threads.
 */
package util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates relative to today, as the push services compare them: "yyyyMMdd" by default, which reads
 * as an int (GcmPushService and UpnsPushService compare it with the stored update date).
 */
public class DateHelper {
    private static final String DEFAULT_FORMAT = "yyyyMMdd";

    /**
     * Today moved by dayOffset days (e.g. -1 is yesterday) in the given format, or "yyyyMMdd"
     * when the format is empty.
     */
    public String getDate(int dayOffset, String format) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add carries over into month and year, so an offset of -1 on the first day of a
        // month gives the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        String pattern = TextUtils.isEmpty(format) ? DEFAULT_FORMAT : format;
        // Locale.US keeps the digits ASCII, so the default pattern always yields eight digits such
        // as 20240131 that read as an int.
        return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
    }
}
