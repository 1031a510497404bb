/*
 * Tracks gray-release upgrades per app in two preference records and asks the server to release a
 * strategy once it is no longer needed. saveGrayReleaseStrategyId records a strategy and its
 * version. checkGrayReleaseNewVersion drops the records of the running version and calls
 * freeGrayReleaseVersion for each remaining strategy. That call posts the release on an AsyncTask
 * and deletes both records only when the server answers "ok", so a failed release is tried again
 * on the next check.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;

public class GrayRelease implements EMMConsts {

    /**
     * 灰度检测的版本，查看到新版本时保存该版本的策略id，用于其他版本检测到新版本，释放掉之前该版本记录的灰度版本的号码。
     *
     * @param context
     * @param emmStatus
     */
    public static void saveGrayReleaseStrategyId(Context context, EMMWidgetStatus emmStatus, String curAppId) {
        // Nothing is stored without a strategy id. Under "isInstallGrayReleaseApp"+appId the
        // version maps to the strategy, and under "upgradeStrategyId"+appId the strategy maps to
        // the version. Example: strategy "7" for version "2.0" stores 2.0→7 and 7→2.0.
        if (!TextUtils.isEmpty(emmStatus.strategyId)) {
            SharedPrefUtils.putString(context, "isInstallGrayReleaseApp" + curAppId, emmStatus.newVersion,emmStatus.strategyId);
            SharedPrefUtils.putString(context, "upgradeStrategyId" + curAppId, emmStatus.strategyId, emmStatus.newVersion);
        }
    }

    /**
     * 删除灰度发布版本的strategyId
     *
     * @param context
     * @param emmStatus
     */
    private static void delGrayReleaseStrategyId(Context context, EMMWidgetStatus emmStatus, String curAppId) {
        // Removes the same two entries saveGrayReleaseStrategyId wrote, keyed by version and by
        // strategy.
        SharedPrefUtils.remove(context, "isInstallGrayReleaseApp" + curAppId, emmStatus.newVersion);
        SharedPrefUtils.remove(context, "upgradeStrategyId" + curAppId, emmStatus.strategyId);
    }

    /**
     * 通知MCM，释放之前版本灰度号段
     *
     * @param context
     * @param mWidgetData
     * @param emmStatus
     */
    public static void freeGrayReleaseVersion(final Context context, final WWidgetDataPlugin mWidgetData, final EMMWidgetStatus emmStatus) {
        if (!TextUtils.isEmpty(emmStatus.strategyId)) {
            // The post runs in doInBackground, off the main thread; onPostExecute then receives
            // its result on the main thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return freeGrayReleaseVersionReport(context,mWidgetData, emmStatus.strategyId);
                }

                @Override
                protected void onPostExecute(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        String status = StringUtils.getString(result, "status");
                        // Any other status, or an empty result, keeps both records, so a later
                        // checkGrayReleaseNewVersion releases the strategy again.
                        if ("ok".equals(status)) {
                            delGrayReleaseStrategyId(context, emmStatus, mWidgetData.m_appId);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * 上报MCM灰度版本释放
     *
     * @param context
     * @param strategyId
     */
    private static String freeGrayReleaseVersionReport(Context context,WWidgetDataPlugin mWData, String strategyId) {
        String result = "";
        // Returns "" without sending a request when the id is empty.
        if (!TextUtils.isEmpty(strategyId)) {
            // Puts the id into the {strategyId} placeholder of the update-strategy URL; for
            // example, id "7" replaces it with "7".
            String url = EMMHttpClient.getUrlUpdateStrategy().replace("{strategyId}", strategyId);
            LogUtils.logDebug(true, "updateStrategyReport url:" + url);
            List<NameValuePair> nameValuePairsReport = new ArrayList<NameValuePair>();
            nameValuePairsReport.add(new BasicNameValuePair("appId", mWData.m_appId));
            nameValuePairsReport.add(new BasicNameValuePair("softToken", EMMTokenUtils.getSoftToken(context,mWData)));
            result = EMMHttpClient.sendPostDataByNameValuePair(context, mWData, url, nameValuePairsReport,false).getResult();
        }
        LogUtils.logDebug(true, "updateStrategyReport appId:" + mWData.m_appId + " strategyId:" + strategyId + " result:" + result);
        return result;
    }

    /**
     * 若当前版本为已安装的灰度发布版本，则删除其记录；
     * 然后对其余记录的strategyId调用freeGrayReleaseVersion释放之前灰度发布的版本号段。
     *
     * @param context
     * @param rootWidgetData
     */
    public static void checkGrayReleaseNewVersion(Context context, WWidgetDataPlugin rootWidgetData) {
        String strategyId = SharedPrefUtils.getString(context, "isInstallGrayReleaseApp" + rootWidgetData.m_appId, rootWidgetData.m_ver, "");
        // A stored strategy for the running version m_ver means that gray version is installed, so
        // both of its records are removed before the loop and it is not released. Example: with
        // records 2.0→7 and 7→2.0, m_ver "2.0" leaves nothing to release, while m_ver "1.0"
        // releases 7.
        if (!TextUtils.isEmpty(strategyId)) {
            SharedPrefUtils.remove(context, "isInstallGrayReleaseApp"+rootWidgetData.m_appId,rootWidgetData.m_ver);
            SharedPrefUtils.remove(context, "upgradeStrategyId"+rootWidgetData.m_appId,strategyId);
        }
        Map<String, String> strategyIdMaps = SharedPrefUtils.getAll(context, "upgradeStrategyId" + rootWidgetData.m_appId);
        if (strategyIdMaps != null) {
            for (int i = 0; i < strategyIdMaps.size(); i++) {
                Set<Map.Entry<String,String>> set = strategyIdMaps.entrySet();
                for (Iterator<Map.Entry<String, String>> it = set.iterator(); it.hasNext();) {
                    Map.Entry<String, String> entry = it.next();
                    String oldStrategyId = entry.getKey();
                    // Keys are strategy ids and values are their versions; empty keys are skipped.
                    if(!TextUtils.isEmpty(oldStrategyId)) {
                        // Passes the old strategyId with the version it was recorded for, so the
                        // release removes both of that strategy's records.
                        freeGrayReleaseVersion(context, rootWidgetData, new EMMWidgetStatus(oldStrategyId, entry.getValue()));
                    }
                }
            }
        }
    }
}
