/*
 * installWidgetPatch reads the patch path from the "updateInfo" preferences and writes each zip
 * entry to a file under mWidgetDir with the same relative name, overwriting what is there. Only
 * after every entry is written does it delete the zip and clear "updateInfo". Any failure returns
 * false and leaves both the zip and its record in place, so a later call retries the whole patch.
 * Files already written before the failure stay.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

/**
 * Installs a downloaded widget patch: the zip saved under "updateInfo"/"filePath" is unpacked over
 * the widget folder (files/widget), then removed with its download record.
 */
public class WidgetPatchUpgradeMgr implements EMMConsts {

    /**
     * Fixed at construction as the "widget" folder inside the context's files folder.
     */
    private final File mWidgetDir;

    public WidgetPatchUpgradeMgr(Context context) {
        mWidgetDir = new File(context.getFilesDir(), "widget");
    }

    public boolean installWidgetPatch(Context context) {
        // A missing record gives "", and new File("") is not a file, so the method logs and
        // returns false.
        String patchPath = SharedPrefUtils.getString(context, "updateInfo", "filePath", "");
        File patch = new File(patchPath);
        if (!patch.isFile()) {
            LogUtils.logDebugO(true, "installWidgetPatch: no patch at " + patchPath);
            return false;
        }
        ZipInputStream zip = null;
        try {
            zip = new ZipInputStream(new FileInputStream(patch));
            byte[] buffer = new byte[8 * 1024];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // The entry name is taken as a path relative to the widget folder; for example
                // "wgtRes/a.png" lands in widget/wgtRes/a.png.
                File target = new File(mWidgetDir, entry.getName());
                if (entry.isDirectory()) {
                    // Directory entries only create folders. A zip need not list them, so the
                    // parent is also made for every file below.
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int len;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // whole archive, so this copies one file.
                    while ((len = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    // Closes each output file even when a write fails, before the outer catch
                    // returns false.
                    out.close();
                }
            }
        } catch (Exception e) {
            LogUtils.oe("installWidgetPatch", e);
            return false;
        } finally {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only when all entries were written. clear() removes every key in "updateInfo",
        // not just "filePath".
        patch.delete();
        context.getSharedPreferences("updateInfo", Context.MODE_PRIVATE).edit().clear().commit();
        return true;
    }
}
