/*
 * Reformats "yyyy-MM-dd" text: convertWeekDays returns the two-digit day of month and
 * convertWeekDaysMouth the short month name with a four-digit year. Each returns null when parsing
 * throws.
 */
package tw.com.synerix.eyeskyview;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonMethod {
    public static String convertWeekDays(String time) {
        String convertTime = null;
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
            // rolls over instead of failing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date MyDate = sdf.parse(time);
            SimpleDateFormat newFormat = new SimpleDateFormat("dd");
            convertTime = newFormat.format(MyDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertTime;
    }

    public static String convertWeekDaysMouth(String time) {
        String convertTime = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date MyDate = sdf.parse(time);
            // Parsing is fixed to English, but this output uses the device's default locale, so
            // the month name follows the device language.
            SimpleDateFormat newFormat = new SimpleDateFormat("MMM yyyy");
            convertTime = newFormat.format(MyDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertTime;
    }
}
