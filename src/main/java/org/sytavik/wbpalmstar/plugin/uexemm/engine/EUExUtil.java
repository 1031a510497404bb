package org.sytavik.wbpalmstar.plugin.uexemm.engine;

import android.content.Context;

import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;

/**
 * Finds the host's resources by name; init must be given a context first.
 */
public class EUExUtil {

    /**
     * The application context is kept, so a passed Activity is not held after it ends.
     */
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static int getResID(String name, String type) {
        // getIdentifier gives 0 for an unknown name. A call before init throws
        // NullPointerException.
        return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
    }

    /**
     * The host's string of that name, or null when it has none.
     */
    public static String getString(String name) {
        int id = getResID(name, "string");
        return id == 0 ? null : sContext.getString(id);
    }

    public static int getResIdID(String name) {
        return getResID(name, "id");
    }

    public static int getResLayoutID(String name) {
        return getResID(name, "layout");
    }

    public static int getResStyleID(String name) {
        return getResID(name, "style");
    }

    /**
     * The client certificate's password: the "certificate_psw" setting, hex of RC4 keyed with the
     * app id, as the app status is; null when the host has none.
     */
    public static String getCertificatePsw(Context context, String appId) {
        String psw = getString("certificate_psw");
        if (psw == null) {
            return null;
        }
        // The setting is hex text, two characters per byte, so "0aFF" gives 2 bytes.
        byte[] pswBytes = HexConverter.hexStringToBinary(psw);
        // The decrypted bytes become text in the platform's default charset.
        return new String(RC4Encryption.os_decrypt(pswBytes, pswBytes.length, appId));
    }
}
