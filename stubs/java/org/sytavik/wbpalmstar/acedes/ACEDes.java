package org.sytavik.wbpalmstar.acedes;

import java.io.InputStream;

/**
 * Stand-in for the engine's reader of encrypted widget files. It holds no decoder: the files this
 * project meets are plain, so none counts as encrypted.
 */
public class ACEDes {

    public static boolean isEncrypted(InputStream in) {
        return false;
    }

    public static String htmlDecode(byte[] data, String fileName) {
        throw new UnsupportedOperationException("the engine's stand-in decodes no encrypted file: " + fileName);
    }
}
