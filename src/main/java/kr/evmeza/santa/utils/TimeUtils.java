package kr.evmeza.santa.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /**
     * The device's offset from UTC now, for example "+0900".
     */
    public static String getTimeZoneOffsetString() {
        // Locale.US keeps the digits ASCII; the pattern Z gives sign, hours and minutes.
        return new SimpleDateFormat("Z", Locale.US).format(new Date());
    }
}
