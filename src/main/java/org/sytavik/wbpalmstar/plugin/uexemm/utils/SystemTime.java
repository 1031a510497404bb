package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTime {

    /**
     * The local time as "MM/dd/yyyy HH:mm:ss", a form that new Date(String) reads back.
     */
    public static String getNowTime() {
        return getSpecialFormatTime("MM/dd/yyyy HH:mm:ss");
    }

    public static String getSpecialFormatTime(String pattern) {
        // Locale.US keeps the digits and separators in ASCII, whatever the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
