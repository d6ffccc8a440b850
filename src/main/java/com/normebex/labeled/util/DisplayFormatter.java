/*
 * Formats track durations as clock text and cleans label titles typed by the user.
 */
package com.normebex.labeled.util;

import android.content.Context;

import com.normebex.labeled.R;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DisplayFormatter {
    /* Music duration display */
    @SuppressWarnings("UnnecessaryLocalVariable")
    public static String formatDuration(int ms) {
        // Splits the total into whole hours, minutes left within the hour and seconds left within
        // the minute; for example 3,725,000 ms gives 1, 2 and 5.
        int hours = (int)TimeUnit.MILLISECONDS.toHours(ms);
        int minutes = (int)(TimeUnit.MILLISECONDS.toMinutes(ms)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(ms)));
        int seconds = (int)(TimeUnit.MILLISECONDS.toSeconds(ms)
                - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(ms)));

        // Seconds always have two digits, minutes get a leading zero only when hours are shown,
        // and hours below ten have none, so 65,000 ms gives 1:05 and 3,725,000 ms gives 1:02:05.
        String result = String.format(Locale.ENGLISH, "%02d", seconds);
        if(hours > 0) {
            String part = String.format(Locale.ENGLISH, "%02d", minutes);
            result = part + ":" + result;
        } else if(minutes >= 0 && minutes < 10) {
            String part = String.format(Locale.ENGLISH, "%d", minutes);
            result = part + ":" + result;
        } else if(minutes >= 10) {
            String part = String.format(Locale.ENGLISH, "%02d", minutes);
            result = part + ":" + result;
        }
        if(hours > 0 && hours < 10) {
            String part = String.format(Locale.ENGLISH, "%d", hours);
            result = part + ":" + result;
        } else if(hours > 9) {
            String part = String.format(Locale.ENGLISH, "%02d", hours);
            result = part + ":" + result;
        }
        return result;
    }

    /**
     * title must not be null, since trim is called on it, and a blank title returns an empty
     * string. For example, Rock n' Roll! becomes RocknRoll and is then cut to the length from the
     * label_title_length resource.
     */
    public static String sanitizeTitle(Context context, String title) {
        int maxLength = context.getResources().getInteger(R.integer.label_title_length);
        String ret = "";
        if(!title.trim().isEmpty()) {
            // we have a few special characters which we don't allow in label titles:
            // space, comma, exclamation mark, single and double quotes.
            ret = title.replace(" ", "")
                    .replace(",", "")
                    .replace("!", "")
                    .replace("\"", "")
                    .replace("'", "")
                    .trim();
            // check if within label title length boundaries
            if(ret.length() > maxLength) {
                ret = ret.substring(0, maxLength);
            }
        }
        return ret;
    }
}
