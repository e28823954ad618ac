package ru.prinotix.ads.vast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PercentParser {
    /**
     * Parse percent value e.g. from XML and return it
     * @param percent Percent formatted string e.g. 20%
     * @return float Percent parsed
     */
    public static  float parsePercent(String percent) {
        // The value must be one to three digits followed by "%" and nothing else. "20%" gives
        // 20.0, and "150%" gives 150.0. "20.5%" or "20" throws IllegalArgumentException.
        Pattern p = Pattern.compile("^(\\d{1,3})%$");
        Matcher m = p.matcher(percent);

        if (m.find()) {
            return Float.parseFloat(m.group(1));
        }
        else {
            throw new IllegalArgumentException("Cannot parse percent: " + percent);
        }
    }
}
