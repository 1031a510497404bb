/*
 * Runs a background loop that gathers audit data for one sub-widget, keyed by its m_appId, and
 * stores it or posts it to the event-report endpoint according to the strategy code fixed at
 * construction. The constructor registers a broadcast receiver at once. A matching
 * "doUpdateWithConfirm" event calls stopSelf, which unregisters the receiver and clears isRunning.
 * run first posts an IP location lookup to the UI thread, then loops: one strategy branch, a
 * shared pause, then a check of the run flags. Because the flags are read only at the bottom of
 * the loop, a stop takes effect after the current pass and its waits finish.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import java.util.Date;

import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.AnalyticsUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.NetworkUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SystemTime;

/**
 * 子应用的审计数据采集与上报线程
 */
public class SubWidgetAnalyticsThread extends Thread implements EMMConsts {

    /**
     * Pause length in milliseconds for every wait in run. It is public static, so it is shared by
     * all instances. Most passes wait twice, so with 5000 a typical pass takes about 10 seconds.
     */
    public static int INTERVAL_TIME = 5 * 1000;
    public static boolean dialogStatus = true;
    public static boolean dialogShow = false;

    /**
     * Widget whose m_appId keys all stored report data, the report time and the IP lookup.
     */
    private WWidgetDataPlugin mCurWData;
    private boolean isRun = true;
    /**
     * Cleared by stopSelf, possibly from the receiver callback; run reads it only after each full
     * pass.
     */
    private boolean isRunning = true;
    /**
     * Strategy codes: -2 saves only, 0 sends stored data once at start, 1 sends every pass, 2
     * sends at most once per 24 hours, 3 sends only on WIFI; any other value only waits.
     */
    private int mStrategy;
    /**
     * Set after the first pass of strategy 0 so the stored data is posted just once per thread.
     */
    private boolean strategyStartReport = false;
    /**
     * Nulled by stopSelf, which is how a repeat stop is told apart from the first one.
     */
    private BroadcastReceiver mReceiver;
    /**
     * context
     */
    public Context ctx = null;

    /**
     * Outside this class, instances can only be made through the three-argument constructor.
     */
    private SubWidgetAnalyticsThread() {
    }

    /**
     * 构造函数
     *
     * @param data
     * @param context
     * @param strategy
     */
    public SubWidgetAnalyticsThread(WWidgetDataPlugin data, Context context, int strategy) {
        super("AppCan-SubWidgetAnalyticsThread");
        mCurWData = data;
        ctx = context;
        mStrategy = strategy;

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // 处理消息
                if (intent != null) {
                    try {
                        String appId = intent.getStringExtra("appId");
                        String type = intent.getStringExtra("type");
                        LogUtils.logDebug(true, "SubWidgetAnalyticsThread OnReceive: " + appId + " " + type);
                        // Events for other apps are ignored; since data.m_appId is the receiver of
                        // equals, a missing appId extra simply does not match.
                        if (intent != null && data.m_appId.equals(appId)) {
                            if ("updateCancelled".equals(type)) {
                            } else if ("doUpdateWithConfirm".equals(type)) {
                                // 退出线程, 销毁广播接收器
                                stopSelf();
                            }
                        }
                    } catch (Exception e) {
                        // A failure while handling one broadcast is only logged; the receiver
                        // stays registered.
                        e.printStackTrace();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.sytavik.emm.widgetupdate.event.ack.action");
        // Registering in the constructor means the receiver is active before start is called.
        // Only stopSelf unregisters it.
        ctx.registerReceiver(mReceiver, filter);
    }

    /**
     * stopSelf
     */
    public void stopSelf() {
        // Clearing mReceiver after unregistering makes a second call unregister nothing. A second
        // unregister call on a Context throws IllegalArgumentException.
        if (mReceiver != null) {
            // Must use the same ctx the constructor registered with.
            ctx.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // This does not interrupt a pending wait, so run exits only after its current pauses end
        // and the bottom flag check is reached.
        isRunning = false;
    }

    /**
     * 线程的处理函数
     *
     * <p>
     * 按上报策略循环采集并上报审计数据
     */
    public void run() {
        // Lowers priority so collection and network work competes less with the UI. The following
        // cast requires ctx to be an Activity, or ClassCastException ends the thread before the
        // loop starts.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IPLocation.getIPLocation(ctx, mCurWData.m_appId);
            }
        });
        // The only normal exit is the flag check at the end; an exception thrown by a send or save
        // call is not caught here and ends the thread.
        while (true) {
            switch (mStrategy) {
                // Strategy -2 collects and stores but never sends; only the common pause follows,
                // so a pass lasts one interval.
                case -2:
                    // 只采集保存,不上报
                    AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, AnalyticsUtility.collectReportData(mCurWData));
                    break;
                case 0:
                    // First pass of strategy 0: send whatever earlier runs left stored, without
                    // collecting new data.
                    if (!strategyStartReport) {
                        Log.i("subWidgetReportThread", "REPORT_STRATEGY_START");
                        //启动应用的时候把最后一次的数据上报
                        String reportData = AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                        if (TextUtils.isEmpty(reportData)) {
                            // 没有上报的审计数据
                            try {
                                synchronized (this) {
                                    // With nothing stored, the first pass waits here, again below
                                    // and at the loop end, about 15 seconds with the default
                                    // interval.
                                    this.wait(INTERVAL_TIME);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The soft token is appended to the report URL, and the response
                            // string is handed to saveReportData together with the data that was
                            // sent.
                            String res = EMMHttpClient.sendPostData(ctx, mCurWData,
                                    EMMHttpClient.getUrlEventReport() + EMMTokenUtils.getSoftToken(ctx, mCurWData), reportData).getResult();
                            AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, res);
                        }
                        // Set whatever the response was, so later passes only collect and store
                        // with a null result and never post.
                        strategyStartReport = true;
                    } else {
                        //不上报当前的数据
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, AnalyticsUtility.collectReportData(mCurWData), null);
                    }
                    try {
                        synchronized (this) {
                            this.wait(INTERVAL_TIME);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Strategy 1 posts on every pass that has data.
                case 1: {
                    LogUtils.i("subWidgetReportThread", "REPORT_STRATEGY_REALTIME");
                    // 采集数据上报里面
                    String reportData = AnalyticsUtility.collectReportData(mCurWData) + AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                    // reportData is the fresh collection followed by the stored data as one
                    // string, so both go out in a single post.
                    if (reportData != null && reportData.length() != 0) {
                        String res = EMMHttpClient.sendPostData(ctx, mCurWData,
                                EMMHttpClient.getUrlEventReport() + EMMTokenUtils.getSoftToken(ctx, mCurWData), reportData).getResult();
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, res);
                        LogUtils.d("debug", "REPORT_STRATEGY_REALTIME res == " + res);
                        try {
                            synchronized (this) {
                                this.wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            synchronized (this) {
                                this.wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 2: {
                    Log.i("subWidgetReportThread", "REPORT_STRATEGY_DAILY");
                    // Last recorded report time; null means none was recorded, which makes this
                    // pass send at once.
                    String time = AnalyticsUtility.getReportTime(ctx, mCurWData.m_appId);
                    String res = null;
                    String reportData = AnalyticsUtility.collectReportData(mCurWData) + AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                    if (reportData != null && reportData.length() != 0) {
                        if (time == null) {
                            res = EMMHttpClient.sendPostData(ctx, mCurWData,
                                    EMMHttpClient.getUrlEventReport() + EMMTokenUtils.getSoftToken(ctx, mCurWData), reportData).getResult();
                            String status = AnalyticsUtility.saveReportData(ctx,
                                    mCurWData.m_appId, reportData, res);
                            if ("success".equals(status)) {
                                AnalyticsUtility.setReportTime(ctx, mCurWData.m_appId);
                            }
                            // Leaves the switch before this case's own wait, so this pass has only
                            // the common pause.
                            break;
                        } else {
                            String newTime = SystemTime.getNowTime();
                            // Both times are parsed with the Date(String) constructor, so
                            // getReportTime and SystemTime.getNowTime must produce text it
                            // accepts, or IllegalArgumentException ends the thread.
                            Date oldDate = new Date(time);
                            Date newDate = new Date(newTime);
                            long mss = newDate.getTime() - oldDate.getTime();
                            // 24 * 60 * 60 * 1000 = 86,400,000 ms. For example, a stored 09:00
                            // yesterday and now 09:00:05 today gives 86,405,000, which sends;
                            // exactly 86,400,000 does not.
                            if (mss > 24 * 60 * 60 * 1000) {
                                res = EMMHttpClient.sendPostData(ctx, mCurWData,
                                        EMMHttpClient.getUrlEventReport() + EMMTokenUtils.getSoftToken(ctx, mCurWData), reportData).getResult();
                                String status = AnalyticsUtility.saveReportData(ctx,
                                        mCurWData.m_appId, reportData, res);
                                // Only a "success" status from saving moves the report time
                                // forward, so after a failed send the next pass tries again.
                                if ("success".equals(status)) {
                                    AnalyticsUtility.setReportTime(ctx, mCurWData.m_appId);
                                }
                            } else {
                                // Inside the 24-hour window, only a fresh collection is stored,
                                // through the same two-argument save as strategy -2.
                                AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, AnalyticsUtility.collectReportData(mCurWData));
                            }
                        }
                        LogUtils.d("debug", "REPORT_STRATEGY_DAILY res == " + res);
                        try {
                            synchronized (this) {
                                this.wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            synchronized (this) {
                                this.wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 3: {
                    Log.i("subWidgetReportThread", "REPORT_STRATEGY_WIFI");
                    String netName = NetworkUtils.getNetName(ctx);
                    // Only the exact string "WIFI" counts; any other network name, or null, takes
                    // the store-only path.
                    if ("WIFI".equals(netName)) {
                        String reportData = AnalyticsUtility.collectReportData(mCurWData) + AnalyticsUtility.getReportData(ctx, mCurWData.m_appId);
                        if (TextUtils.isEmpty(reportData)) {
                            // 没有上报的审计数据
                            try {
                                synchronized (this) {
                                    this.wait(INTERVAL_TIME);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // After a send on WIFI this branch has no wait of its own, so the pass
                            // lasts just the common interval.
                            String res = EMMHttpClient.sendPostData(ctx, mCurWData,
                                    EMMHttpClient.getUrlEventReport() + EMMTokenUtils.getSoftToken(ctx, mCurWData), reportData).getResult();
                            AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, reportData, res);
                            LogUtils.d("debug", "REPORT_STRATEGY_WIFI res == " + res);
                        }
                    } else {
                        // Off WIFI, the collection is stored with a null result so a later WIFI
                        // pass can send it.
                        AnalyticsUtility.saveReportData(ctx, mCurWData.m_appId, AnalyticsUtility.collectReportData(mCurWData), null);
                        try {
                            synchronized (this) {
                                this.wait(INTERVAL_TIME);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                // An unknown strategy code does nothing but wait, so the thread idles until
                // stopped.
                default:
                    try {
                        synchronized (this) {
                            this.wait(INTERVAL_TIME);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }

            // Common pause after every branch. An InterruptedException is only logged, so an
            // interrupt shortens the pause but does not stop the loop.
            try {
                synchronized (this) {
                    this.wait(INTERVAL_TIME);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Checked after the pause, so a stop requested during a pass is seen only once that
            // pass completes.
            if (!isRun || !isRunning) {
                break;
            }
        }
    }
}
