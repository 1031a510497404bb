package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import org.json.JSONObject;

public class StringUtils {

    /**
     * The value of key in the JSON object text json; null when the text is no object or lacks it.
     */
    public static String getString(String json, String key) {
        try {
            // getString also turns a number or boolean value into text. A null or malformed json,
            // or a missing key, gives null.
            return new JSONObject(json).getString(key);
        } catch (Exception e) {
            return null;
        }
    }
}
