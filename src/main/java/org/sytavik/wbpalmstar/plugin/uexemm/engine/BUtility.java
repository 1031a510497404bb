package org.sytavik.wbpalmstar.plugin.uexemm.engine;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BUtility {

    public static final String WGT_SCHEME = "wgt://";

    /**
     * The external storage's folder, ending with "/".
     */
    @SuppressWarnings("deprecation")
    public static String getSdCardRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    public static boolean sdCardIsWork() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * "wgt://a/b" becomes the widget's folder followed by "a/b"; other paths stay as they are.
     */
    public static String makeRealPath(Context context, String path, String widgetPath, int wgtType) {
        // Paths without the scheme, relative ones included, come back unchanged.
        if (!path.startsWith(WGT_SCHEME)) {
            return path;
        }
        String root = widgetPath.endsWith("/") ? widgetPath : widgetPath + "/";
        return root + path.substring(WGT_SCHEME.length());
    }

    /**
     * The stream's bytes to its end; length is only the first guess of their count.
     */
    public static byte[] transStreamToBytes(InputStream in, int length) throws IOException {
        // length may be 0 or negative, as available() can be. 32 bytes is the least starting size,
        // and the buffer grows past any guess.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 32));
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
