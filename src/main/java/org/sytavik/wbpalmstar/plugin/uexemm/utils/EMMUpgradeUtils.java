/*
 * Decides whether an update download can resume from saved progress, using the "url", "filePath",
 * "totalSize" and "downloaded" values in the "updateInfo" preferences. The caller's UpdateInfo is
 * reused, or a new one is created, and its url is always set to the requested one.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;

import java.io.File;

public class EMMUpgradeUtils {

    public static class UpdateInfo{
        public boolean isContinue = false;
        public int downloaded = 0;
        public int totalSize = 0;
        public String url;
    }

    /**
     * Resuming needs all of the following: the stored url equals inUrl, the stored file exists,
     * and both sizes are non-zero. On any failed check, downloaded and totalSize keep whatever
     * values the passed object already had.
     */
    public static UpdateInfo isContinue(Context mContext, String inUrl, UpdateInfo updateInfo) {
        if (updateInfo == null) {
            updateInfo = new UpdateInfo();
        }
        String url = SharedPrefUtils.getString(mContext, "updateInfo", "url", "");
        updateInfo.url = inUrl;
        // inUrl must not be null for a match; the stored url defaults to "", so a first download
        // never resumes.
        if (!url.equals(inUrl)) {
            updateInfo.isContinue = false;
            return updateInfo;
        }

        String path = SharedPrefUtils.getString(mContext, "updateInfo", "filePath", "");
        File file = new File(path);
        if (!file.exists()) {
            updateInfo.isContinue = false;
            return updateInfo;
        }

        int totalSize = SharedPrefUtils.getInt(mContext, "updateInfo", "totalSize", 0);
        int downloaded = SharedPrefUtils.getInt(mContext, "updateInfo", "downloaded", 0);

        if (totalSize == 0 || downloaded == 0) {
            updateInfo.isContinue = false;
            return updateInfo;
        }

        updateInfo.isContinue = true;
        updateInfo.downloaded = downloaded;
        updateInfo.totalSize = totalSize;
        return updateInfo;
    }

}
