package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

/**
 * RC4 stream cipher; encrypting and decrypting are the same operation.
 */
public class RC4Encryption {

    /**
     * Runs the first len bytes of data through RC4 keyed with the bytes of key.
     */
    public static byte[] os_decrypt(byte[] data, int len, String key) {
        // getBytes() uses the platform default charset, so keys with non-ASCII characters depend
        // on it.
        byte[] k = key.getBytes();
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        // Key scheduling: key bytes as unsigned 0..255, repeated cyclically over the 256 steps.
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
        }
        // data must hold at least len bytes. The state is rebuilt on every call, so each call
        // starts the keystream over.
        byte[] out = new byte[len];
        for (int n = 0, i = 0, j = 0; n < len; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i];
            s[i] = s[j];
            s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return out;
    }
}
