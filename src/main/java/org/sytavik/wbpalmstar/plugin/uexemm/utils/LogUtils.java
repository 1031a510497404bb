/*
 * Logging helpers for the plugin: thin logcat wrappers gated by isLog, plus o, which also appends
 * timestamped lines to a monthly text file on the SD card. File output is reached through oe and
 * logDebugO, while logDebug and logError go to logcat only. The file name includes packageName, so
 * setPackageName must run before the first file write for lines to land in that app's file.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.sytavik.wbpalmstar.plugin.uexemm.engine.BUtility;

public class LogUtils {
    public static final boolean DEBUG = true;
    private static final String TAG = "uexEMM";
    /**
     * These package-private switches work separately. isLog gates the five tag wrappers and the
     * logcat echo in o, and isLogOutput gates only the file write.
     */
    static boolean isLog = true;
    static boolean isLogOutput = true;
    private static String packageName = TAG;

    public static void setPackageName(String pName){
        packageName = pName;
    }
    public static void i(String tag, String msg) {
        if(isLog) {
            Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (isLog) {
            Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isLog) {
            Log.e(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        if (isLog) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isLog) {
            Log.d(tag, msg);
        }
    }

    private static void o(String text) {
        i(TAG, text);
        // Each line is echoed to logcat first. The file write is skipped when output is off, the
        // text is empty, or the SD card is not usable.
        if (!isLogOutput) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (!BUtility.sdCardIsWork()) {
            return;
        }
        String sd = BUtility.getSdCardRootPath();
        String developPath = sd + "widgetone/log/" ;
        File dirs = new File(developPath);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        // There is one file per month and package. The month is not zero-padded, so March gives
        // emm_log_<year>_3_<packageName>.txt.
        String filename = "emm_log_" +getCurYearAndMonth()+"_"+packageName+".txt";
        File log = new File(developPath + filename);
        BufferedWriter w = null;
        try {
            if (!log.exists()) {
                log.createNewFile();
            }
            // The file is opened in append mode and closed again on every call, so each line costs
            // a separate open, write and close.
            w = new BufferedWriter(new FileWriter(log, true));
            w.write("\r\n" + getNowTime() + ":" + text);
            w.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void oe(String methodName,Exception e) {
        // Flattens the exception into one line with its class, message and cause. No stack trace
        // is written.
        String outputExceptionStr = methodName+" Exception: "+e.getClass().getName()+" Details:"+e.getMessage() +" CauseBy: "+e.getCause();
        o(outputExceptionStr);
    }

    public static int outputLogcatInfo(Context context) {
        int status = 1;
        try {
            String filePath = Environment.getExternalStorageDirectory()
                    .getAbsolutePath()
                    + "/AppCanDebug.log";

            ArrayList<String> cmds = new ArrayList<String>();
            cmds.add("logcat");
            cmds.add("-d");
            cmds.add("-f");
            cmds.add(filePath);
            // Runs logcat with -d, so it dumps the current buffer to filePath and exits. The
            // method returns the process exit code, or 1 if starting or waiting fails.
            Process process = Runtime.getRuntime().exec(
                    cmds.toArray(new String[cmds.size()]));
            return process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    public static String getNowTime() {
        Time time = new Time();
        time.setToNow();

        int year = time.year;
        // Time.month is zero-based, hence the +1. No field is zero-padded, so 9:05:03 appears as
        // 9:5:3.
        int month = time.month + 1;
        int monthDay = time.monthDay;//day
        int minute = time.minute;
        int hour = time.hour;
        int sec = time.second;

        return year + "-" + month + "-"
                + monthDay + " " + hour + ":" + minute
                + ":" + sec;
    }

    public static String getCurYearAndMonth() {
        Time time = new Time();
        time.setToNow();
        int year = time.year;
        int month = time.month + 1;
        return year + "_" + month;
    }

    public static void logDebug(boolean isDebug, String text) {
        // isLog is ignored here, and only the isDebug argument decides.
        if (isDebug) {
            Log.i(TAG, text);
        }

    }

    public static void logDebugO(boolean isDebug,String text){
        if(isDebug){
            o(text);
        }
    }

    public static String getLineInfo() {
        // Index 0 is this method's own frame, so index 1 is the caller whose file and line are
        // returned.
        StackTraceElement ste = new Throwable().getStackTrace()[1];
        return ste.getFileName() + ": Line " + ste.getLineNumber() + ": ";
    }

    public static void logError(String text){
        // This call is not gated by isLog.
        Log.e(TAG,text);
    } 
	
}
