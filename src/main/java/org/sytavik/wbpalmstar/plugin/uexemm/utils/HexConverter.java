/*
 * Converts between hex text and bytes, two digits per byte, writing upper case.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

public class HexConverter {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * "0aFF" gives {0x0a, (byte) 0xff}; upper and lower case are both read.
     */
    public static byte[] hexStringToBinary(String hex) {
        // An odd length drops the last digit: "abc" gives one byte 0xab. A non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String binaryToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // For byte -1, (b >> 4) keeps the sign, and the mask gives 15, so the output is "FF".
            hex.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return hex.toString();
    }
}
