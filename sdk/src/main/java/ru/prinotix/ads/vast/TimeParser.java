package ru.prinotix.ads.vast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TimeParser {
    /**
     * Parse time from string (hh+:mm:ss.mmm) to number of milliseconds
     * @param time Formatted time e.g. 00:01:30.001
     */
    public static long parseTime(String time) {
        // Hours are optional and milliseconds must be exactly three digits. "00:01:30.001" gives
        // 90001 and "01:30" gives 90000.
        Pattern p = Pattern.compile("^((\\d{1,2})?:)?(\\d{1,2}):(\\d{1,2}).?(\\d{3,3})?$");
        Matcher m = p.matcher(time);

        if (m.find()) {
            long t = 0;

            if (m.group(2) != null) {
                // Hours have at most two digits, so 99 * 3600 * 1000 = 356400000 still fits in int.
                t += Integer.parseInt(m.group(2)) * 3600 * 1000;
            }

            t += Integer.parseInt(m.group(3)) * 60 * 1000;
            t += Integer.parseInt(m.group(4)) * 1000;

            if (m.group(5) != null) {
                t += Integer.parseInt(m.group(5));
            }

            return t;
        }
        else {
            throw new IllegalArgumentException("Cannot parse time: " + time);
        }
    }
}
