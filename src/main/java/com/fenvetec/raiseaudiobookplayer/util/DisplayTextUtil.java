package com.fenvetec.raiseaudiobookplayer.util;

import android.content.res.Resources;

import androidx.annotation.Nullable;

import com.fenvetec.raiseaudiobookplayer.R;

import java.util.Date;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * This class provides String explanation of time in digital format or
 * simplified character format.
 */
public class DisplayTextUtil {

    /**
     * This method can convert milliseconds to "hour:minute:second" format.
     *
     * @param millis milliseconds to be converted
     * @return "HH:mm:ss"
     */
    public static String getDigitalTimeString(int millis) {
        int hour = millis / 3600000;
        millis = millis % 3600000;
        int minute = millis / 60000;
        millis = millis % 60000;
        // From here second holds tenths of a second, so one decimal digit is available for
        // rounding: 59,500 ms gives 595.
        int second = millis / 100;
        //round the seconds based on the milliseconds.
        second = second / 10 + (second - (second / 10 * 10) >= 5 ? 1 : 0);
        // Rounding can produce 60 seconds, which must carry into minutes and then hours. For
        // example, 3,599,500 ms gives 0 h, 59 min, 595 tenths, which rounds to 60 s and prints
        // "01:00:00".
        if (second == 60) {
            second = 0;
            minute += 1;
        }

        if (minute == 60) {
            minute = 0;
            hour += 1;
        }

        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%02d", hour) + ":"
                + String.format(Locale.US, "%02d", minute) + ":"
                + String.format(Locale.US, "%02d", second);
    }

    /**
     * This method can convert milliseconds to character String format.
     *
     * @param millis milliseconds to be converted
     * @return String similar to "11 hours 22 minutes"
     */
    public static String getCharTimeString(Resources res, int millis) {
        // Minutes are truncated, not rounded, and seconds are dropped: 5,459,000 ms gives 1 hour
        // 30 minutes.
        int hour = millis / 3600000;
        millis = millis % 3600000;
        int minute = millis / 60000;

        StringBuilder result = new StringBuilder();
        // Under an hour only the minutes are shown, so 59,999 ms shows 0 minutes.
        if (hour == 0) {
            result. append(String.format(Locale.US, "%d", minute)).append(" ")
                    .append(res.getString(R.string.minute));
        } else {
            result.append(String.format(Locale.US, "%d", hour)).append(" ")
                    .append(res.getString(R.string.hour)).append(" ")
                    .append(String.format(Locale.US, "%d", minute)).append(" ")
                    .append(res.getString(R.string.minute));
        }
        return result.toString();
    }

    /**
     * This method can convert milliseconds to a period of time length format
     * relatively to current time expression.
     *
     * @param then milliseconds to be converted
     * @return String formatted to humanity friendly language, such
     *         as "4 seconds", "2 minutes", "2 months"; if Prettytime
     *         class not found, will output timeString based on modulo calculation
     */
    public static String getPeriodTimeString(Resources res, long then) {
        PrettyTime prettyTime = getPrettyTime(res);
        if (prettyTime == null) {
            return getCharTimeString(res, (int) then);
        } else {
            return prettyTime.format(new Date(then));
        }
    }

    /**
     * This method can convert milliseconds to a period of time length format
     * relatively to current time expression.
     *
     * @param then a Date Object to be converted
     * @return String formatted to humanity friendly language, such as "4 seconds",
     *         "2 minutes", "2 months"; if Prettytime class not found, will output
     *         timeString based on modulo calculation
     */
    public static String getPeriodTimeString(Resources res, Date then) {
        PrettyTime prettyTime = getPrettyTime(res);
        if (prettyTime == null) {
            return getCharTimeString(res, (int) then.getTime());
        } else {
            return prettyTime.format(then);
        }
    }

    /**
     * Uses the locale from the given Resources configuration. Returns null when the PrettyTime
     * class cannot be loaded at runtime, which switches callers to the fallback.
     */
    @Nullable
    public static PrettyTime getPrettyTime(Resources res) {
        try {
            //get locale setting from System Resources
            return new PrettyTime(res.getConfiguration().locale);
        } catch (NoClassDefFoundError ex) {
            return null;
        }
    }

    public static CharSequence intToPercentageString(int value) {
        // %% prints a literal percent sign, so 42 becomes "(42%)".
        return String.format(Locale.US, "(%d%%)", value);
    }
}
