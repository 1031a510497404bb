/*
 * Removes an app's stored data and opens files for reading. eraseMainAppData empties every
 * preference file through the SharedPreferences API, then deletes the contents of the files, cache
 * and databases folders and removes the widget folder. eraseSubAppData does the same for one app
 * id. delete and deleteChildren recurse, emptying a folder before removing it, because File.delete
 * does not remove a non-empty directory.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileUtils {

    /**
     * Erases the main app's data: every preference file, the files, cache and database folders,
     * and the widget folder.
     */
    public static void eraseMainAppData(Context context, String widgetPath) {
        // The files folder's parent is the app's data folder, which holds "shared_prefs" and
        // "databases".
        File dataDir = context.getFilesDir().getParentFile();
        File[] prefFiles = new File(dataDir, "shared_prefs").listFiles();
        if (prefFiles != null) {
            for (File prefFile : prefFiles) {
                String name = prefFile.getName();
                if (name.endsWith(".xml")) {
                    // "settings.xml" gives the name "settings". Clearing through the API also
                    // empties the copy the process keeps in memory, which deleting the file alone
                    // would leave.
                    context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE)
                            .edit().clear().commit();
                }
            }
        }
        // Only the contents go; the files, cache and databases folders themselves remain.
        deleteChildren(context.getFilesDir());
        deleteChildren(context.getCacheDir());
        deleteChildren(new File(dataDir, "databases"));
        if (widgetPath != null) {
            delete(new File(widgetPath));
        }
    }

    /**
     * Erases one sub widget's data: its preference file, its access token and its folder.
     */
    public static void eraseSubAppData(Context context, String appId) {
        context.getSharedPreferences("saveData" + appId, Context.MODE_PRIVATE).edit().clear().commit();
        // The token lives in the shared "accessToken" file under the key "accessToken_" plus the
        // app id.
        SharedPrefUtils.remove(context, "accessToken", "accessToken_" + appId);
        delete(new File(context.getFilesDir(), "widgets/" + appId));
    }

    public static InputStream getFileInputStream(String path) {
        try {
            return new FileInputStream(path);
        } catch (Exception e) {
            LogUtils.oe("getFileInputStream", e);
            return null;
        }
    }

    private static void deleteChildren(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            deleteChildren(file);
        }
        // The result is ignored, so a file that cannot be removed is skipped silently.
        file.delete();
    }
}
