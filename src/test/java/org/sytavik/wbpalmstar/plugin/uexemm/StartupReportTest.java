/*
 * Follows the startup report sent by initWithAppKey through the server answers and failures it can
 * meet: a normal answer, a disabled widget, an error status, an erase order, an unreachable
 * server, no network, and a pending gray release. Each test chooses the server's answer file, or
 * stops the server or the network, before the init call. It then waits for the resulting dialog,
 * callback or request line and checks preferences, files, started services and the agent's root
 * widget fields.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;

import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.example.Example;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class StartupReportTest extends PluginHarness {

    @Test
    public void theAnswerIsAppliedAndTheStoredErrorsAreReported() throws Exception {
        // The stored error is sent with the report. Afterwards the error folder is expected to be
        // empty.
        Example.recordError("ReferenceError: app is not defined");

        call(main, "initWithAppKey", "[\"emm-example-key\"]");

        assertEquals("ok", callback(main, "cbInitWithAppKey").getString("status"));
        // The app parameters from the answer are kept as JSON text under "saveData"/"appParam".
        assertEquals("{\"server\":\"stand-in\",\"version\":\"1.0.0\"}",
                SharedPrefUtils.getString(activity, "saveData", "appParam"));
        assertArrayEquals(new String[]{"uexCamera"}, EMMAgent.s_rootWgt.disablePlugins);
        assertArrayEquals(new String[]{"settings"}, EMMAgent.s_rootWgt.disableRootWindows);
        assertArrayEquals(new String[]{"maindetail"}, EMMAgent.s_rootWgt.disableSonWindows);
        // The normal answer starts the push service with type 1. The disabled answer below starts
        // it with type 0.
        Intent push = nextService();
        assertEquals("org.sytavik.wbpalmstar.platform.push.PushService", push.getComponent().getClassName());
        assertEquals(1, push.getIntExtra("type", -1));
        assertTrue(log().contains("anError/byFile/5c8f55338f4b9f81480500bc5675493a ReferenceError: app is not defined"));
        assertEquals(0, new File(AnalyticsAgent.getErrorFolder()).list().length);
        // The IP location arrives after the callback, so the test waits for it separately.
        runUntil("the IP location", () -> "中国,本机,回环".equals(EMMUtils.getReportAddress(activity, Example.MAIN_APP_ID)));
    }

    @Test
    public void aWidgetTheServerDisabledShowsItsCloseHints() throws Exception {
        server.answers("startup-disabled.json");

        call(main, "initWithAppKey", "[\"emm-example-key\"]");

        assertTrue(texts(dialogWith("应用 emm-example 已被管理员停用")).contains("[退出应用]"));
        assertEquals(0, nextService().getIntExtra("type", -1));
    }

    @Test
    public void underForcedConnectionAnErrorStatusShowsTheExitDialog() throws Exception {
        server.answers("startup-error.json");

        call(main, "initWithAppKey", "[\"emm-example-key\"]");

        // Under an error status the exit dialog appears, and no app parameters are stored.
        dialogWith("设备 robolectric 未获授权");
        assertNull(SharedPrefUtils.getString(activity, "saveData", "appParam", null));
    }

    @Test
    public void anUnreachableServerOffersARetryThatReportsAgain() throws Exception {
        // With the server stopped, the report fails. The test expects a dialog offering retry and
        // exit, plus a "fail" callback.
        server.stop();

        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        String failure = texts(dialogWith("应用验证失败，请稍后重试"));
        assertTrue(failure, failure.contains("[重试]") && failure.contains("[退出应用]"));
        assertEquals("fail", callback(main, "cbInitWithAppKey").getString("status"));

        // The server must be running again before retry is clicked, because the retry posts the
        // report again and leads to an "ok" callback.
        server.start();
        Example.click("重试");
        serverGets("POST /mam/appIn/widgetStartup/postData/");
        assertEquals("ok", callback(main, "cbInitWithAppKey").getString("status"));
    }

    @Test
    public void withoutANetworkTheUserMayContinue() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stops init before any request is made. The network dialog offers
        // continue, and clicking it closes the dialog without a startup request.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        call(main, "initWithAppKey", "[\"emm-example-key\"]");

        String failure = texts(dialogWith("网络不可用，请检查您的网络设置"));
        assertTrue(failure, failure.startsWith(" \"网络错误\"") && failure.contains("[继续]"));
        Example.click("继续");
        runUntil("the dialog closed", () -> !anyDialogShowing());
        assertFalse(log().contains("widgetStartup"));
    }

    @Test
    public void anEraseOrderErasesTheMainWidgetButKeepsTheCopiedAssetsFlag() throws Exception {
        // The copied-assets flag is set first to show that the erase keeps it, while the token,
        // config.xml and other main-widget data go.
        SharedPrefUtils.putBoolean(activity, "widgetOneConfig", "copyAssetsFinish", true);
        SharedPrefUtils.putString(activity, "accessToken", "accessToken_emm-example", "old-token");
        server.answers("startup-erase.json");

        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        dialogWith("正在根据管理员的要求擦除应用数据");

        assertEquals("emm-example", callback(main, "cbEraseMainAppData").getString("appId"));
        assertFalse(anyDialogShowing());
        assertTrue(SharedPrefUtils.getBoolean(activity, "widgetOneConfig", "copyAssetsFinish", false));
        assertEquals("", SharedPrefUtils.getString(activity, "accessToken", "accessToken_emm-example"));
        assertFalse(new File(activity.getFilesDir(), "widget/config.xml").exists());
        assertEquals("true", SharedPrefUtils.getString(activity, "app", "erased_data_flg"));
    }

    @Test
    public void theNextStartReleasesTheGrayReleaseOfAnotherVersion() throws Exception {
        // The two records cross-reference each other: version 2.0.0 maps to strategy gray-7, and
        // gray-7 maps to 2.0.0. The init posts gray-7 with the app id and then removes the
        // strategy record.
        SharedPrefUtils.putString(activity, "isInstallGrayReleaseApp" + Example.MAIN_APP_ID, "2.0.0", "gray-7");
        SharedPrefUtils.putString(activity, "upgradeStrategyId" + Example.MAIN_APP_ID, "gray-7", "2.0.0");

        call(main, "initWithAppKey", "[\"emm-example-key\"]");

        serverGets("POST /mam/appIn/updateStrategy/gray-7 appId=emm-example");
        runUntil("the strategy record removed", () -> SharedPrefUtils.getAll(activity,
                "upgradeStrategyId" + Example.MAIN_APP_ID).isEmpty());
    }
}
