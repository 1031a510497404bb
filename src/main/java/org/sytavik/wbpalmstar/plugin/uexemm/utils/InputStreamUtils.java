package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import java.io.IOException;
import java.io.InputStream;

import org.sytavik.wbpalmstar.plugin.uexemm.engine.BUtility;

public class InputStreamUtils {

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String InputStreamTOString(InputStream in) throws IOException {
        try {
            // available() only sets the starting size; the whole stream is read regardless. The
            // finally closes it even when reading fails.
            return new String(BUtility.transStreamToBytes(in, in.available()), "UTF-8");
        } finally {
            in.close();
        }
    }
}
