package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.sytavik.wbpalmstar.plugin.uexemm.engine.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;

/**
 * What the host records for the audit report, and the report threads. The host adds view lines
 * per appId, opened views (name, key, start time, from, appId) and closed views (key, duration,
 * end time); error records are files in getErrorFolder().
 */
public class AnalyticsAgent {

    /**
     * Plain collections with no locking here.
     */
    public static final Map<String, ArrayList<String>> sShowViewListMap = new HashMap<String, ArrayList<String>>();
    public static final List<String[]> startViewList = new ArrayList<String[]>();
    public static final List<String[]> endViewList = new ArrayList<String[]>();

    public static AnalyticsThread analyticsThread = null;
    public static SubWidgetAnalyticsThread subWidgetReportThread = null;

    public static String getErrorFolder() {
        // Ends with "/" so file names can be appended.
        return BUtility.getSdCardRootPath() + "widgetone/log/error/";
    }

    /**
     * The stored error records, one after the other, or "" when there are none; each record read
     * is removed.
     */
    public static String getError(Context context) {
        StringBuilder errors = new StringBuilder();
        // A missing folder gives null here, and the result is "".
        File[] files = new File(getErrorFolder()).listFiles();
        if (files != null) {
            // Sorted so records are read in file-name order.
            Arrays.sort(files);
            for (File file : files) {
                try {
                    errors.append(InputStreamUtils.InputStreamTOString(FileUtils.getFileInputStream(file.getPath())));
                    // Deleted only after a successful read. A file that fails is logged, kept and
                    // read again next time.
                    file.delete();
                } catch (Exception e) {
                    LogUtils.oe("getError", e);
                }
            }
        }
        return errors.toString();
    }
}
