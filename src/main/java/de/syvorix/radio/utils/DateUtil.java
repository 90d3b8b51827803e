/*
 * Reformats three kinds of timestamp strings into the short "dd.MM.yyyy, HH:mm" display form. Each
 * method parses with its own input pattern and stores the result in the shared static date. When
 * parsing fails, it returns a fixed fallback text.
 */
package de.syvorix.radio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {
    private static final SimpleDateFormat formatNews1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final SimpleDateFormat formatNews2 = new SimpleDateFormat("dd.MM.yyyy, HH:mm");

    private static final SimpleDateFormat formatTraffic1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
    private static final SimpleDateFormat formatTraffic2 = new SimpleDateFormat("dd.MM.yyyy, HH:mm");

    private static final SimpleDateFormat formatBlitzer1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat formatBlitzer2 = new SimpleDateFormat("dd.MM.yyyy, HH:mm");

    private static Date date;

    public static String newsFormatToShort(String _date) {
        // Input ending in a literal Z is read as GMT, while the output format uses the device's
        // default zone, so the shown time is converted to local time.
        formatNews1.setTimeZone(TimeZone.getTimeZone("GMT"));
        String tmp = "01.01.1970, 0:00 Uhr";

        try {
            date = formatNews1.parse(_date);
            tmp = formatNews2.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return tmp;
    }

    public static String trafficFormatToShort(String _date) {
        formatTraffic1.setTimeZone(TimeZone.getTimeZone("GMT"));
        String tmp = "01.01.1970, 0:00 Uhr";

        try {
            date = formatTraffic1.parse(_date);
            tmp = formatTraffic2.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return tmp;
    }

    public static String blitzerFormatToShort(String _date) {
        String tmp = "01.01.1970, 0:00 Uhr";

        // Cuts the last two characters before parsing. Input shorter than two characters throws
        // instead of reaching the fallback. No zone is set here, so the time is read and shown in
        // the default zone.
        _date = _date.substring(0, _date.length() - 2);

        try {
            date = formatBlitzer1.parse(_date);
            tmp = formatBlitzer2.format(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        return tmp;
    }
}
