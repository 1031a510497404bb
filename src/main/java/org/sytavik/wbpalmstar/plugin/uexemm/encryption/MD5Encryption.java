package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.security.MessageDigest;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;

public class MD5Encryption {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    public static String getMD5Code(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Always 32 hex characters. A missing algorithm is rethrown unchecked.
            return HexConverter.binaryToHexString(md5.digest(text.getBytes("UTF-8"))).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * MD5 of the entries joined in order; null entries are left out.
     */
    public static String getMD5Code(String[] values) {
        // null entries are skipped, so {"a", null, "b"} hashes like "ab" and like {"ab"}.
        StringBuilder joined = new StringBuilder();
        for (String value : values) {
            if (value != null) {
                joined.append(value);
            }
        }
        return getMD5Code(joined.toString());
    }
}
