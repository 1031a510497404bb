/*
 * A background worker that performs one EMM server operation, chosen by an integer thread type,
 * and hands the server's reply to an EUExEMM.EMMHandler callback under a fixed callback code.
 * Static factories build the thread and attach the inputs a type needs: form fields, certificate
 * info or the startup flag. run() fetches a soft token and then dispatches on the type. Type 0
 * posts the startup report up to three times, parses the reply into an EMMWidgetStatus and applies
 * its policies (erase, push, update, disabled plugins and windows, analytics) to shared
 * preferences and to EMMAgent.s_rootWgt. The context, the broadcast receiver and the receiver's
 * context are static, so each new instance overwrites them for all instances. The main widget
 * update check can block this thread in wait() until this object is notified or interrupted.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.QueryUserCertDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppStatusInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.WidgetStartUpInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp.WidgetPatchUpdate;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.DeviceInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.FileUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;

/**
 * Each instance performs exactly one operation, fixed by mThreadType and run once by run(). The
 * constructor is private, so instances come only from the static factories.
 */
public class EMMThread extends Thread implements EMMConsts {

    /**
     * Gets every result through send2Callback, except the startup result, which goes to the
     * EUExEMM instance's cbHandler. It also serves as the outer instance for CbHandlerInfo.
     */
    private EUExEMM.EMMHandler mHandler;
    private String mAppId;
    /**
     * Selects the switch branch in run(). 0 is the startup report and 1 to 13 are the other server
     * calls; any other value only logs.
     */
    private int mThreadType;
    private String mPostData;
    /**
     * Form fields posted by types 2 to 11 and 13. The list is kept by reference and stays null
     * unless a name-value factory set it.
     */
    private List<NameValuePair> mNameValuePairs;
    private WWidgetDataPlugin mCurWData;
    /**
     * Set only by widgetStartupThread. It chooses callback code 22 or 23 and is passed to the
     * upgrade prompt check and the MAM failure dialog.
     */
    private boolean isAutoReport;
    /**
     * Static, so every construction replaces the context used by all live instances, including a
     * thread that is still running. showQueryUserCertDialog needs it to be an Activity, because
     * setParams casts it.
     */
    private static Context mContext;
    /**
     * Read by type 3 to choose CA login and by type 12. Type 12 does nothing when this is null,
     * and queryUserCert reads the user name from it.
     */
    private AppCanCertInfo mCertInfo;

    /**
     * Makes EMMHttpClient.initUrl run only on the first construction in the process; later
     * instances reuse the URLs already set.
     */
    private static boolean urlHasInit = false;

    /**
     * Set to true before an update prompt or patch update. If it is still true afterwards,
     * mainWidgetCheckUpdate waits on this object; the update path can clear it through
     * setIsWaitingForUpdate.
     */
    private boolean isWaitingForUpdate = false;

    /**
     * A single shared receiver for sub widget update acks. At most one is registered at a time,
     * because widgetStartupThread releases the previous one before creating another.
     */
    private static BroadcastReceiver mReceiver;
    /**
     * The context the receiver was registered on, kept so that stopSelf unregisters from the same
     * object.
     */
    private static Context mReceiverContext;

    /**
     * wData must be non-null, because its appId is read immediately. Server URLs are initialised
     * here on the first use.
     */
    private EMMThread(Context inActivity, EUExEMM.EMMHandler handler,
                      WWidgetDataPlugin wData, int threadType) {
        if (!urlHasInit) {
            EMMHttpClient.initUrl();
            urlHasInit = true;
        }
        mThreadType = threadType;
        mContext = inActivity;
        mHandler = handler;
        mAppId = wData.m_appId;
        mCurWData = wData;
    }

    /**
     * Sets no body fields, so the thread suits types whose request needs only the widget data and
     * soft token.
     */
    public static EMMThread getGetDataThread(Context inActivity,
                                             EUExEMM.EMMHandler handler, WWidgetDataPlugin wData, int threadType) {
        LogUtils.logDebug(true, "getGetDataThread");
        return new EMMThread(inActivity, handler, wData, threadType);
    }

    public static EMMThread getPostDataThread(Context inActivity,
                                              EUExEMM.EMMHandler handler, WWidgetDataPlugin wData, int threadType,
                                              String data) {
        LogUtils.logDebug(true, "getPostDataThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.mPostData = data;
        return thread;
    }

    /**
     * The factory for the plain form-posting types. The list is stored as given, not copied, so
     * later changes by the caller are seen when run() posts it.
     */
    public static EMMThread getPostNameValuePairsThread(Context inActivity,
                                                        EUExEMM.EMMHandler handler, WWidgetDataPlugin wData, int threadType,
                                                        List<NameValuePair> nameValuePairs) {
        LogUtils.logDebug(true, "getPostNameValuePairsThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.mNameValuePairs = nameValuePairs;
        return thread;
    }

    /**
     * Also attaches certificate info. Type 3 needs it to choose the CA login URL and posting mode,
     * and type 12 needs it to show the certificate query dialog.
     */
    public static EMMThread getPostNameValuePairsWithCertThread(Context inActivity,
                                                                EUExEMM.EMMHandler handler, WWidgetDataPlugin wData, int threadType,
                                                                List<NameValuePair> nameValuePairs, AppCanCertInfo mCertInfo) {
        LogUtils.logDebug(true, "getPostNameValuePairsWithCertThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.mNameValuePairs = nameValuePairs;
        thread.mCertInfo = mCertInfo;
        return thread;
    }

    /**
     * Certificate info without form fields. This fits type 12, which reads mCertInfo but posts no
     * pairs.
     */
    public static EMMThread getGetCertDataThread(Context inActivity, EUExEMM.EMMHandler handler,
                                                 WWidgetDataPlugin wData, int threadType, AppCanCertInfo mCertInfo) {

        LogUtils.logDebug(true, "getGetCertDataThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.mCertInfo = mCertInfo;
        return thread;
    }

    /**
     * Registration happens when the thread is built, not when it runs. A receiver is registered
     * even if the returned thread is never started.
     */
    public static EMMThread widgetStartupThread(final Context inActivity,
                                                EUExEMM.EMMHandler handler, final WWidgetDataPlugin wData, int threadType,
                                                boolean isAutoReport) {

        LogUtils.logDebug(true, "widgetStartupThread");
        EMMThread thread = new EMMThread(inActivity, handler, wData, threadType);
        thread.isAutoReport = isAutoReport;
        thread.mCurWData = wData;

        // Only sub widgets (type not 0) register for the update ack. The receiver stays registered
        // until the confirm for this widget's appId, or until the next sub widget start, which
        // first releases it.
        if (wData.m_wgtType != 0) {
            // This must run before mReceiver and mReceiverContext are overwritten; otherwise the
            // old receiver could no longer be reached to unregister it.
            stopSelf();
            mReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        try {
                            String appId = intent.getStringExtra("appId");
                            String type = intent.getStringExtra("type");
                            LogUtils.logDebug(true, "SubWidgetAnalyticsThread OnReceive: " + appId + " type"
                                    + type);
                            // Only an ack for this widget's appId with type doUpdateWithConfirm
                            // calls stopSelf. Any other ack leaves the receiver registered.
                            if (intent != null && wData.m_appId.equals(appId)) {
                                if ("updateCancelled".equals(type)) {

                                } else if ("doUpdateWithConfirm".equals(type)) {
                                    stopSelf();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // The filter has a single action, so this receiver sees only broadcasts sent with the
            // ack action, which differs from the action that subWidgetCheckUpdate sends.
            IntentFilter filter = new IntentFilter();
            filter.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
            // Set together with mReceiver, because stopSelf unregisters through this context.
            mReceiverContext = inActivity;
            inActivity.registerReceiver(mReceiver, filter);
        }

        return thread;
    }

    /**
     * Unregisters the receiver from the context it was registered with.
     */
    public static void stopSelf() {
        if (mReceiver != null) {
            mReceiverContext.unregisterReceiver(mReceiver);
            // Clearing the field makes repeated calls no-ops. Without it, a second
            // unregisterReceiver for the same receiver throws IllegalArgumentException.
            mReceiver = null;
        }
    }

    /**
     * Lets the update code clear the flag so that mainWidgetCheckUpdate skips its wait. It must be
     * cleared before the synchronized check to have that effect.
     */
    public void setIsWaitingForUpdate(boolean value) {
        this.isWaitingForUpdate = value;
    }

    /**
     * Returns true only when the report succeeded and, under forced connection, the status is not
     * "error". For example, with status "error" and empty info, the exit dialog shows the
     * exit_message_appid text and false is returned. Without forced connection the same status
     * only logs a warning and returns true. The only caller passes true for isReportSuccess.
     */
    private boolean checkEmmStatus(EMMWidgetStatus emmStatus, boolean isReportSuccess) {
        boolean reportStatus = false;
        if (!isReportSuccess) {
            String errorMsg = "请检查您的网络状态";
            if (AppStatusInfo.isForceConnected()) {
                EmmDialog.showExitAppDialog(mContext, mCurWData, errorMsg);
            } else {
                LogUtils.logDebugO(true, "Verify Cancelled ===Error Network DataFormat");
            }
        } else {
            if (AppStatusInfo.isForceConnected()) {
                if ("error".equals(emmStatus.status)) {
                    // An info of "error", in any case, counts as no message, so the generic
                    // resource text is shown instead of the server text.
                    if (TextUtils.isEmpty(emmStatus.info) || emmStatus.info.equalsIgnoreCase("error")) {
                        EmmDialog.showExitAppDialog(mContext, mCurWData,
                                EUExUtil.getString("exit_message_appid"));
                    } else {
                        EmmDialog.showExitAppDialog(mContext, mCurWData, emmStatus.info);
                    }
                    return reportStatus;
                }
            } else {
                Log.w("EMM MainWidgetReport", "Verify Cancelled ===Error Network");
            }
            reportStatus = true;
        }
        return reportStatus;
    }

    /**
     * Acts only when a new app URL is present and forceUpdate or needConfirm is anything but the
     * exact string "false". For example, forceUpdate "false" with needConfirm null passes, because
     * null does not equal "false".
     */
    private void mainWidgetCheckUpdate(Context mContext, EMMWidgetStatus emmStatus) {
        if (!TextUtils.isEmpty(emmStatus.newAppUrl)
                && (!"false".equals(emmStatus.forceUpdate) || !"false".equals(emmStatus.needConfirm))) {

            // If isShowUpgradePrompt refuses, nothing is saved, no prompt appears and the thread
            // never waits.
            if (EMMUtils.isShowUpgradePrompt(mContext, isAutoReport)) {
                // Set before this thread is handed to the patch updater or the dialog, so that
                // they can clear it. If they clear it before the synchronized block, no wait
                // happens.
                isWaitingForUpdate = true;
                GrayRelease.saveGrayReleaseStrategyId(mContext, emmStatus, mCurWData.m_appId);
                // Patch packages go through WidgetPatchUpdate only when patch update is enabled.
                // Otherwise the flag is cleared, so no wait happens and nothing is installed.
                // Every other package type gets the new app dialog.
                if ("patch".equals(emmStatus.pkgType)) {
                    if (AppStatusInfo.isPatchUpdate()) {
                        try {
                            // A false result is only logged. updateWidget still runs after both a
                            // false result and an exception.
                            if (!WidgetPatchUpdate.checkWidgetUpdateFiles(mContext)) {
                                LogUtils.logDebugO(true,
                                        "checkWidgetUpdateFiles: Maybe this engineVersion doesn't support patchUpdate.");
                            }
                        } catch (Exception e) {
                            LogUtils.logDebugO(true, "checkWidgetUpdateFiles Exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                        WidgetPatchUpdate.updateWidget(mContext, emmStatus, this, mHandler, mCurWData);
                    } else {
                        LogUtils.logDebugO(true, "emm patch updata, but isPatchUpdate is false!");
                        isWaitingForUpdate = false;
                    }
                } else {
                    EmmDialog.showNewAppDialog(mContext, emmStatus, this, mCurWData);
                }

                // Blocks the startup thread until something calls notify on this object. The
                // startup callback in widgetStartup is sent only after this returns. An interrupt,
                // for example from finish(), ends the wait and leaves only a stack trace.
                synchronized (this) {
                    if (isWaitingForUpdate) {
                        LogUtils.logDebugO(true, "waitingForWidgetUpdateFiles");
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * When the app store plugin exists, the raw report JSON is broadcast to this app's own
     * package, and no update or status decision is made here. Otherwise only the status check
     * runs, and only if it is enabled; no update is attempted for sub widgets.
     */
    private void subWidgetCheckUpdate(String reportResult, EMMWidgetStatus emmStatus) {
        if (EMMUtils.isAppStorePluginExist()) {
            Intent intent = new Intent("org.sytavik.emm.widgetupdate.event.action");
            intent.putExtra("updateInfo", reportResult);
            intent.putExtra("updateAppId", mCurWData.m_appId);
            intent.putExtra("isCheckAppStatus", AppStatusInfo.getWidgetStatus());
            // setPackage limits delivery to receivers in this application's package.
            intent.setPackage(mContext.getPackageName());
            mContext.sendBroadcast(intent);
            LogUtils.logDebug(true, "emm startUp result:" + reportResult);
        } else {
            if (AppStatusInfo.getWidgetStatus()) {
                checkWidgetStatus(emmStatus);
            }
        }
    }

    /**
     * Only widgetStatus "000" closes the app; any other value, including null, leaves it running.
     * closeHints of "error", in any case, falls back to the server exit text.
     */
    private void checkWidgetStatus(EMMWidgetStatus emmStatus) {
        if ("000".equals(emmStatus.widgetStatus)) {
            if (!TextUtils.isEmpty(emmStatus.closeHints)
                    && !emmStatus.closeHints.equalsIgnoreCase("error")) {
                EmmDialog.showExitAppDialog(mContext, mCurWData, emmStatus.closeHints);
            } else {
                EmmDialog.showExitAppDialog(mContext, mCurWData,
                        EUExUtil.getString("exit_message_server"));
            }
        }
    }

    /**
     * Returns 0 to make widgetStartup retry, 1 when the reply was handled (applied or reported as
     * a failure), and 2 when data was erased and a delayed message replaces the start callback. An
     * empty result retries until retryTime reaches 3. A non-empty result that parses to null is
     * reported as a failure.
     */
    private int parseStartReportResult(final Context context, WidgetStartUpInfo widgetStartUpInfo, String baseMsg, String url, int retryTime) {
        int ret = 1;
        String result = widgetStartUpInfo.getResult();
        int errorCode = widgetStartUpInfo.getErrorCode();
        if (!TextUtils.isEmpty(result)) {
            try {
                EMMWidgetStatus emmStatus = null;
                if (errorCode == 0) {
                    // The only caller resets the code to 0 just before this call, so parsing
                    // always runs on that path.
                    emmStatus = EMMDataParser.parseStartReportJsonResult(result);
                }
                boolean isReportSuccess = false;
                if (emmStatus != null) {
                    isReportSuccess = true;
                }

                // The raw result is saved even when it could not be parsed into a status.
                EMMUtils.saveWidgetReportResult(context, mCurWData, result);
                if (isReportSuccess) {
                    if ("true".equals(emmStatus.eraseData)) {// 可通过修改这里的判断条件来判断是否擦除数据
                        EmmDialog.showEraseDataDialog(context,
                                EUExUtil.getString("plugin_uexemm_erase_data_msg"));
                        final int what;
                        if (mCurWData.m_wgtType == 0) {
                            // copyAssetsFinish is read before the main app data is erased and
                            // written back afterwards, so that flag survives the wipe.
                            boolean isCopyAssetsFinish = SharedPrefUtils.getBoolean(mContext, "widgetOneConfig",
                                    "copyAssetsFinish", false);
                            FileUtils.eraseMainAppData(context, mCurWData.m_widgetPath);
                            SharedPrefUtils.putBoolean(mContext, "widgetOneConfig", "copyAssetsFinish",
                                    isCopyAssetsFinish);
                            what = 28;
                        } else {
                            FileUtils.eraseSubAppData(context, mCurWData.m_appId);
                            what = 29;
                        }
                        //规定erased_data_flg=="true"代表正在擦除数据
                        SharedPrefUtils.putString(mContext, "app", "erased_data_flg", "true");
                        // Codes 28 (main widget) and 29 (sub widget) arrive 3000 ms later through
                        // mHandler, keyed by appId. Returning 2 stops widgetStartup from sending
                        // the start callback.
                        mHandler.sendMessageDelayed(mCurWData.m_appId, what, 3000);
                        ret = 2;
                    } else {
                        //规定erased_data_flg=="false"代表此前未擦除过数据
                        SharedPrefUtils.putString(mContext, "app", "erased_data_flg", "false");
                        String spName = "saveData";

                        LogUtils.logDebug(true, "emmStatus.enableScreenShot:" + emmStatus.enableScreenShot);
                        // Stored before checkEmmStatus, so the screenshot setting and the widget
                        // status are saved even when the status check later rejects the app.
                        SharedPrefUtils.putBoolean(mContext, "app", "enableScreenshot", emmStatus.enableScreenShot);

                        EMMUtils.saveWidgetStatus(context, emmStatus, baseMsg, url, mCurWData);

                        // A false result means an exit dialog was shown; push, update, params,
                        // plugins, windows and analytics are then all skipped.
                        if (checkEmmStatus(emmStatus, isReportSuccess)) {
                            // The main widget uses the preference file "saveData", and a sub
                            // widget uses "saveData" followed by its appId. For example, appId
                            // "abc" gives "saveDataabc".
                            if (mCurWData.m_wgtType != 0) {
                                spName += mCurWData.m_appId;
                            }

                            if (mCurWData.m_wgtType == 0) {
                                // When push is disabled in the app status, the server's pushMes is
                                // forced to "0" before it is stored, which also forces pushType to
                                // 0.
                                if (!AppStatusInfo.getWidgetPush()) {
                                    emmStatus.pushMes = "0";
                                }
                                SharedPrefUtils.putString(mContext, spName, "pushMes", emmStatus.pushMes);

                                // localPushMes defaults to the server value when it was never
                                // stored. Push type 1 needs both values to be "1"; for example,
                                // server "1" with local "0" gives 0.
                                String localPushMes = SharedPrefUtils.getString(mContext, spName, "localPushMes",
                                        emmStatus.pushMes);
                                int pushType;
                                if ("1".equals(emmStatus.pushMes) && "1".equals(localPushMes)) {
                                    pushType = 1;
                                } else {
                                    pushType = 0;
                                }
                                Intent myIntent = new Intent();
                                // The push service is started explicitly by component, with either
                                // type, so it also receives 0, not only 1.
                                ComponentName cnName = new ComponentName("org.sytavik.wbpalmstar.platform.push",
                                        "org.sytavik.wbpalmstar.platform.push.PushService");
                                myIntent.setComponent(cnName);
                                myIntent.putExtra("type", pushType);
                                context.startService(myIntent);
                            }

                            // Only the main widget checks app updates here. The update check may
                            // block before the widget status check that follows it.
                            if (mCurWData.m_wgtType == 0) {
                                if (AppStatusInfo.getAppUpdate()) {
                                    mainWidgetCheckUpdate(context, emmStatus);
                                }

                                if (AppStatusInfo.getWidgetStatus()) {
                                    checkWidgetStatus(emmStatus);
                                }
                            } else {
                                subWidgetCheckUpdate(result, emmStatus);
                            }
                            LogUtils.logDebug(true, "widgetstartreport finish");
                            // When widget params are disabled, an empty string is stored,
                            // replacing any earlier value.
                            if (!AppStatusInfo.getWidgetParam()) {
                                emmStatus.appParam = "";
                            }
                            SharedPrefUtils.putString(mContext, spName, "appParam", emmStatus.appParam);
                            if (!TextUtils.isEmpty(emmStatus.widgetPlugins)) {
                                if (mCurWData.m_wgtType == 0) {
                                    try {
                                        JSONArray jsonArray = new JSONArray(emmStatus.widgetPlugins);
                                        // hasMemberInWWidgetData picks the shape of the root
                                        // widget data: a list that is appended to, or an array
                                        // that is replaced. Appending means each report adds its
                                        // names again to the list.
                                        if (EMMUtils.hasMemberInWWidgetData("disablePluginsList")) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                EMMAgent.s_rootWgt.disablePluginsList.add(jsonArray.getJSONObject(i).getString("name"));
                                            }
                                        } else {
                                            EMMAgent.s_rootWgt.disablePlugins = new String[jsonArray.length()];
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                EMMAgent.s_rootWgt.disablePlugins[i] = jsonArray.getJSONObject(i).getString("name");
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // For sub widgets only the raw JSON is stored; EMMAgent.s_rootWgt
                                // is left unchanged.
                                SharedPrefUtils.putString(mContext, spName, "disablePlugins", emmStatus.widgetPlugins);
                            }

                            if (!TextUtils.isEmpty(emmStatus.widgetWnds)) {
                                parseDisableWindows(mContext, emmStatus.widgetWnds);
                            }

                            // reportMethod must be an integer string. Otherwise Integer.valueOf
                            // throws NumberFormatException, and the outer catch turns this into a
                            // failed report with errorCode -1.
                            if (AppStatusInfo.getWidgetAnalytics()
                                    && !TextUtils.isEmpty(emmStatus.reportMethod)) {
                                if (mCurWData.m_wgtType == 0) {
                                    // The main analytics thread starts only once, while
                                    // AnalyticsAgent has none, and is reused after that.
                                    if (AnalyticsAgent.analyticsThread == null) {
                                        AnalyticsAgent.analyticsThread = new AnalyticsThread(mContext,
                                                mCurWData,
                                                Integer.valueOf(emmStatus.reportMethod));
                                        AnalyticsAgent.analyticsThread.start();
                                    }
                                } else {
                                    // Each sub widget startup replaces the previous sub widget
                                    // analytics thread, stopping the old one first.
                                    if (AnalyticsAgent.subWidgetReportThread != null) {
                                        AnalyticsAgent.subWidgetReportThread.stopSelf();
                                        AnalyticsAgent.subWidgetReportThread = null;
                                    }
                                    AnalyticsAgent.subWidgetReportThread = new SubWidgetAnalyticsThread(
                                            mCurWData, mContext, Integer.valueOf(emmStatus.reportMethod));
                                    AnalyticsAgent.subWidgetReportThread.start();
                                }
                            }
                        }
                    }
                } else {
                    // An unparseable reply becomes errorCode -1 and, under forced connection,
                    // shows the MAM failure dialog. A -2 code is left as it is, and the callback
                    // reports it with the raw result as info.
                    if (-2 != errorCode) {
                        widgetStartUpInfo.setErrorCode(-1);
                        checkIsForceConnected(context, result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.oe("Emm Verify Cancelled : Error Network", e);
                widgetStartUpInfo.setErrorCode(-1);
                result = EUExUtil.getString("plugin_uexemm_mamfail_msg");
                checkIsForceConnected(context, result);
            }
        } else {
            // retryTime counts attempts from 1, so an empty third reply fails instead of retrying.
            // For example, three empty replies return 0, then 0, then 1 with a failure.
            if (retryTime >= 3) {
                widgetStartUpInfo.setErrorCode(-1);
                result = EUExUtil.getString("plugin_uexemm_mamfail_msg");
                checkIsForceConnected(context, result);
            } else {
                ret = 0;
            }
        }

        return ret;
    }

    /**
     * Shows the MAM failure dialog without posting only when forced connection is on and no
     * network is available. In every other case the report is posted, with up to three attempts.
     */
    private void widgetStartup(String softToken) {
        LogUtils.logDebug(true, "widgetStartup widget type = " + mCurWData.m_wgtType);
        if (!AppStatusInfo.isForceConnected() || NetworkUtils.isNetworkAvailable(mContext)) {
            String url;
            String baseMsg;
            WidgetStartUpInfo widgetStartUpInfo = new WidgetStartUpInfo();
            int retryTimes = 0;
            int reportRet;
            do{
                // The URL and the authorization message are rebuilt for each attempt, so a retry
                // does not resend the previous attempt's data.
                url = EMMHttpClient.getUrlStartReport();
                retryTimes++;
                url += softToken;
                baseMsg = SafetyVerify.getStartAuthorizeMsgEx(mContext, mCurWData);
                String result = EMMHttpClient.sendPostData(mContext, mCurWData, url, baseMsg).getResult();
                widgetStartUpInfo.setResult(result);
                // The error code is reset to 0 for each attempt; parseStartReportResult sets -1
                // when the attempt fails, so the callback reports "fail". The -2 branches are
                // reached only if other code sets that code.
                widgetStartUpInfo.setErrorCode(0);
                if (mCurWData.m_wgtType == 0) {
                    // The root check runs on each main widget attempt, before parsing, and may end
                    // the process.
                    checkRoot();
                }
                reportRet = parseStartReportResult(mContext, widgetStartUpInfo, baseMsg, url, retryTimes);
            }while (reportRet == 0 && retryTimes < 3);

            // Any stored error log is posted after the report, whatever the report's outcome,
            // including an erase. The response is only logged.
            String stringError = AnalyticsAgent.getError(mContext);
            if (!TextUtils.isEmpty(stringError)) {
                String errorReportUrl = EMMHttpClient.getUrlErrorReport()
                        + EMMTokenUtils.getSoftToken(mContext, mCurWData);
                String res = EMMHttpClient.sendPostData(mContext, mCurWData, errorReportUrl, stringError).getResult();
                LogUtils.i("EMM", "error res == " + res);
            }
            // Return 2 (data erased) suppresses the callback, and sub widgets never receive a
            // start callback from here.
            if (2 != reportRet) {
                if (mCurWData.m_wgtType == 0) {
                    mainWidgetStartReportComplete(isAutoReport, widgetStartUpInfo);
                }
            }
        } else {
            EmmDialog.showMAMFail(mContext, mCurWData);
        }
    }

    /**
     * Failure UI appears only under forced connection. Otherwise the failure is only logged and
     * the app keeps running.
     */
    private void checkIsForceConnected(Context mContext, String errMsg) {
        if (AppStatusInfo.isForceConnected()) {
            EmmDialog.showMAMFail(mContext, errMsg, mHandler, mCurWData, isAutoReport);
        } else {
            LogUtils.logDebugO(true, "Emm Verify Cancelled : Error Network");
        }
    }

    /**
     * Builds a status of "ok" for errorCode 0 and "fail" otherwise, adding info only for -2. Code
     * 22 marks an automatic report and 23 an explicit one. Before EMM init finishes, the result is
     * queued in EUExEMM.initCbList instead of being sent.
     */
    private void mainWidgetStartReportComplete(boolean isAutoReport, WidgetStartUpInfo widgetStartUpInfo) {
        JSONObject json = new JSONObject();
        final int what;
        if (isAutoReport) {
            what = 22;
        } else {
            what = 23;
        }
        try {
            int errorCode = widgetStartUpInfo.getErrorCode();
            if (errorCode == 0) {
                json.put("status", "ok");
            } else {
                json.put("status", "fail");
                if (-2 == errorCode) {
                    json.put("info", widgetStartUpInfo.getResult());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The callback goes through the current EUExEMM instance's cbHandler, not mHandler.
        // mHandler only provides the outer instance for CbHandlerInfo.
        EUExEMM.EMMHandler cbHandler = EMMAgent
                .getInstance().getEUExEMMInstance().cbHandler;
        LogUtils.logDebug(true, "mainWidgetStartReportComplete initEMM:" + EUExEMM.isEMMInit);
        if (!EUExEMM.isEMMInit) {
            EUExEMM.initCbList.add(mHandler.new CbHandlerInfo(json
                            .toString(), what,
                    cbHandler));
        } else {
            cbHandler.send2Callback(json.toString(), what);
        }
    }

    /**
     * Check if the device is root.
     */
    private void checkRoot() {
        // When root checking is enabled and the device is rooted, the exit dialog gets 5 s (5 *
        // 1000 ms) before the process is killed. An interrupt only shortens that delay; the kill
        // still follows.
        if (AppStatusInfo.getCheckRoot() && DeviceInfo.deviceBeRoot()) {
            EmmDialog.showExitAppDialog(mContext, mCurWData, EUExUtil.getString("plugin_uexemm_not_root_prompt"));
            try {
                sleep(5 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Entries are comma separated. An entry containing ':' is a child window and has every colon
     * removed. For example, "a,b:c" gives root "a" and child "bc".
     */
    private void parseDisableWindows(Context mContext, String disableWindows) {
        if (!TextUtils.isEmpty(disableWindows)) {
            try {
                 String[] wnds = disableWindows.split(",");

                if (EMMUtils.hasMemberInWWidgetData("disableRootWindowsList")) {
                    for (String wnd : wnds) {
                        if (!wnd.contains(":")) {
                            EMMAgent.s_rootWgt.disableRootWindowsList.add(wnd);
                        } else {
                            EMMAgent.s_rootWgt.disableSonWindowsList.add(wnd.replaceAll(":", ""));
                        }
                    }
                } else {
                    StringBuilder disableRootWindowsString = new StringBuilder();
                    StringBuilder disableSonWindowsString = new StringBuilder();
                    for (String wnd : wnds) {
                        if (!wnd.contains(":")) {
                            disableRootWindowsString.append(wnd).append(",");
                        } else {
                            disableSonWindowsString.append(wnd.replaceAll(":", "")).append(",");
                        }
                    }
                    // split drops the trailing comma, so "a," gives one element. Each array is
                    // replaced only when at least one entry of its kind exists, so the other array
                    // keeps its old value.
                    if (disableRootWindowsString.length() > 0) {
                        EMMAgent.s_rootWgt.disableRootWindows = disableRootWindowsString.toString().split(",");
                    }
                    if (disableSonWindowsString.length() > 0) {
                        EMMAgent.s_rootWgt.disableSonWindows = disableSonWindowsString.toString().split(",");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String spName = "saveData";
        if (mCurWData.m_wgtType != 0) {
            spName += mCurWData.m_appId;
        }
        // The raw string is stored even when parsing failed, using the same per-widget preference
        // file naming as parseStartReportResult.
        SharedPrefUtils.putString(mContext, spName, "disableWindows", disableWindows);
    }

    /**
     * Runs at background priority and fetches the soft token once, even for types 1, 2, 12 and 13,
     * which do not append it.
     */
    @Override
    public void run() {
        LogUtils.logDebug(true, "Thread " + mThreadType);
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        String softToken = EMMTokenUtils.getSoftToken(mContext, mCurWData);
        String url, result;
        switch (mThreadType) {
            case 0: //报到接口和API自检
                widgetStartup(softToken);
                break;

            case 1: //获取登录接口地址
                url = EMMHttpClient.getUrlGetLoginProperty();
                // The {appId} placeholder in the URL template is replaced with the widget's appId.
                url = url.replace("{appId}", mAppId);

                result = EMMHttpClient.getGetData(mContext, mCurWData, url).getResult();
                // For types 1 to 9 the callback code equals the thread type. Types 10, 11, 12 and
                // 13 use 14, 19, 21 and 25.
                mHandler.send2Callback(result, 1);
                break;

            case 2: //注册
                result = EMMHttpClient.sendPostDataByNameValuePair(mContext, mCurWData,
                        EMMHttpClient.getUrlRegist(),
                        mNameValuePairs, false).getResult();
                String accessToken = EMMDataParser.parseAccessToken(result);
                // The token is saved from whatever parseAccessToken returns, including after a
                // failed registration.
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                mHandler.send2Callback(result, 2);
                break;

            case 3: //登录
                // CA login is used only when certificate info exists and reports CA auth. The CA
                // base URL is then joined with the login path, and the post is flagged as CA.
                boolean isCaAuth = false;
                if (mCertInfo != null) {
                    isCaAuth = mCertInfo.getIsCaAuth();
                }
                if (isCaAuth) {
                    url = mCertInfo.getCaUrl() + EMMHttpClient.getUrlLoginInterface();
                } else {
                    url = EMMHttpClient.getUrlLogin();
                }
                url += softToken;

                result = EMMHttpClient
                        .sendPostDataByNameValuePair(mContext, mCurWData, url, mNameValuePairs, isCaAuth).getResult();
                // Login reads the token by key from a v3-style result, unlike the other
                // token-saving types.
                accessToken = EMMDataParser.parseValueFromV3Result(result, "accessToken");
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                mHandler.send2Callback(result, 3);
                break;

            case 4: //自动登录MSE和EU平台
                url = EMMHttpClient.getUrlSSLogin();
                url += softToken;
                result = EMMHttpClient.sendPostDataByNameValuePair(mContext, mCurWData, url,
                        mNameValuePairs, false).getResult();
                accessToken = EMMDataParser.parseAccessToken(result);
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                mHandler.send2Callback(result, 4);
                break;

            case 5: //绑定用户参数接口
                url = EMMHttpClient.getUrlBindUserRelation();
                url += softToken;
                result = EMMHttpClient.sendPostDataByNameValuePair(mContext, mCurWData, url,
                        mNameValuePairs, false).getResult();
                accessToken = EMMDataParser.parseAccessToken(result);
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                mHandler.send2Callback(result, 5);
                break;

            case 6: //获取验证码
                url = EMMHttpClient.getUrlValidateCode();
                url += softToken;

                result = EMMHttpClient
                        .sendPostDataByNameValuePair(mContext, mCurWData, url, mNameValuePairs, false).getResult();
                mHandler.send2Callback(result, 6);
                break;

            case 7: //提交工卡等用户信息
                url = EMMHttpClient.getUrlBoundOtherInfo();
                url += softToken;

                result = EMMHttpClient.sendPostDataByNameValuePair(mContext, mCurWData, url, mNameValuePairs, false).getResult();
                mHandler.send2Callback(result, 7);
                break;

            case 8: //绑定工卡验证码
                url = EMMHttpClient.getUrlValidateBindCode();
                url += softToken;

                result = EMMHttpClient.sendPostDataByNameValuePair(mContext, mCurWData, url, mNameValuePairs, false).getResult();
                mHandler.send2Callback(result, 8);
                break;

            case 9: //注销登录
                url = EMMHttpClient.getUrlLogout();
                url += softToken;

                result = EMMHttpClient.sendPostDataByNameValuePair(mContext, mCurWData, url,
                        mNameValuePairs, false).getResult();
                mHandler.send2Callback(result, 9);
                break;

            case 10: //获取验证码图片
                url = EMMHttpClient.getUrlGetVerificationImage();
                url = url + softToken;
                File path = mContext.getExternalCacheDir(); // 获取文件保存的路径
                LogUtils.logDebugO(true, url);
                // The millisecond timestamp gives each image its own name, so earlier images are
                // not overwritten.
                String fileName = "verify" + System.currentTimeMillis() + ".jpg";
                File imageFile = new File(path, fileName);
                boolean isSuccess = EMMHttpClient.getGetFileData(mContext, mCurWData, url, mNameValuePairs, "application/x-www-form-urlencoded", imageFile);
                JSONObject json = new JSONObject();
                try {
                    json.put("status", isSuccess ? "ok" : "fail");
                    JSONObject object = new JSONObject();
                    object.put("imagePath", imageFile.getAbsolutePath());
                    // info is an object holding imagePath on success and an empty string on
                    // failure.
                    json.put("info", isSuccess ? object : "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                result = json.toString();
                System.out.println(result);
                // Removes every backslash, which undoes JSONObject's escaping of '/' in the path;
                // for example, "\/cache" becomes "/cache". Any other backslash in the text is
                // removed too.
                result = result.replaceAll("\\\\", "");
                System.out.println(result);
                mHandler.send2Callback(result, 14);
                break;

            case 11: //修改登陆密码
                url = EMMHttpClient.getUrlChangePassword();
                url += softToken;
                result = EMMHttpClient.sendPostDataByNameValuePair(mContext, mCurWData, url, mNameValuePairs, false).getResult();
                accessToken = EMMDataParser.parseAccessToken(result);
                EMMTokenUtils.saveAccessToken(mContext, mAppId, accessToken);
                mHandler.send2Callback(result, 19);
                break;

            case 12: //查询用户证书
                // The dialog is posted to the main looper, so this thread ends right away. The
                // download runs later on a separate thread started by the dialog button.
                if (mCertInfo != null) {
                    showQueryUserCertDialog(mContext);
                }
                break;

            case 13: //释放用户绑定
                url = EMMHttpClient.getUrlReleaseUserRelation();
                result = EMMHttpClient.sendPostDataByNameValuePair(mContext, mCurWData, url, mNameValuePairs, false).getResult();
                if (!TextUtils.isEmpty(result)) {
                    // A non-empty result is converted to the v3 format; an empty one is passed on
                    // unchanged.
                    result = EMMDataParser.changeToV3Result(result);
                }
                mHandler.send2Callback(result, 25);
                break;

            default:
                LogUtils.logDebug(true, "unknown threadType");
                break;
        }
    }

    /**
     * Needs an Activity context because setParams casts it. The result arrives later from
     * queryUserCert with code 21, not from run().
     */
    private void showQueryUserCertDialog(final Context context) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                final QueryUserCertDialog dialog = new QueryUserCertDialog(context, EUExUtil.getResStyleID(
                        "plugin_emm_query_user_cert_style"));
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                // setParams overrides the MATCH_PARENT values with pixel sizes taken from the
                // display.
                setParams(context, lp);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOnDialogButtonClickListener(new QueryUserCertDialog.OnDialogButtonClickListener() {

                    @Override
                    public void onDialogButtonClick(View v, final String chechCode) {
                        // Only the query button starts the download and closes the dialog; other
                        // views reported to this listener are ignored.
                        if (EUExUtil.getResIdID("plugin_uexemm_query_ueser_cert_btn") == v.getId()) {
                            // The download is network I/O, so it runs off the main looper.
                            new Thread() {
                                @Override
                                public void run() {
                                    queryUserCert(chechCode);
                                }
                            }.start();
                            dialog.dismiss();
                        }
                    }
                });
                dialog.show();
            }
        });

    }

    /**
     * Width is the display width. Height is the display height minus the decor view's top; for
     * example, 1920 pixels high with a top of 0 gives 1920.
     */
    private static void setParams(Context context, ViewGroup.LayoutParams lay) {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        Rect rect = new Rect();
        View view = ((Activity) context).getWindow().getDecorView();
        view.getWindowVisibleDisplayFrame(rect);
        lay.height = dm.heightPixels - view.getTop();
        lay.width = dm.widthPixels;
    }

    /**
     * Appends the check code to the query URL. The file name is the MD5 of the user name plus a
     * yyyyMMddhhmmss timestamp, placed in the app's files directory. On success the path is stored
     * and reported; on failure a message is reported. Both cases use callback code 21.
     */
    private void queryUserCert(String checkCode) {
        String url = EMMHttpClient.getUrlQuertyCert() + checkCode;
        JSONObject jsonRes = new JSONObject();
        try {
            boolean flg;
            String certPath = mContext.getFilesDir() + "/"
                    + MD5Encryption.getMD5Code(mCertInfo.getUserName() + SystemTime.getSpecialFormatTime("yyyyMMddhhmmss"));
            File file = new File(certPath);
            // Any file already at this path is deleted first, so the download writes into a fresh
            // file.
            if (file.exists()) {
                file.delete();
            }
            flg = EMMHttpClient.getGetFileData(mContext, mCurWData, url, file);
            if (flg) {
                saveCaCert(mCertInfo.getUserName(), certPath);
            }
            if (flg) {
                JSONObject json = new JSONObject();
                json.put("certPath", certPath);
                jsonRes.put("status", "ok");
                jsonRes.put("info", json);
            } else {
                jsonRes.put("status", "fail");
                jsonRes.put("info", "CA证书下载失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mHandler.send2Callback(jsonRes.toString(), 21);
    }

    /**
     * Interrupts this thread, which ends a pending update wait or the root-check sleep, then
     * closes EMMHttpClient through its static close.
     */
    public void finish() {
        interrupt();
        EMMHttpClient.close();
    }

    /**
     * Ends the whole process at once, without calling finish or stopSelf.
     */
    public void killMyPid() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The key is the MD5 of the login name in the "cert_infor" preference file, so a later
     * download for the same user replaces the stored path.
     */
    private void saveCaCert(String loginName, String certPath) {
        if (TextUtils.isEmpty(certPath)) {
            LogUtils.logDebug(
                    true, "CA证书路径为空");
        } else {
            String md5Name = MD5Encryption.getMD5Code(loginName);
            SharedPrefUtils.putString(mContext, "cert_infor", md5Name, certPath);
        }
    }

}
