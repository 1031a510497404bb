/*
 * Checks what initWithAppKey does for the example's main app id and for another app id. It covers
 * the AppStatusInfo switches set, the stored app id, the startup report, a failed signature check,
 * and a report that arrives while init is not done. Because the asserted switches are static, the
 * tests depend on the harness restoring their defaults before each test.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.example.Example;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppStatusInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class InitTest extends PluginHarness {

    @Test
    public void initAppliesTheShippedSwitchesAndReportsTheStart() throws Exception {
        call(main, "initWithAppKey", "[\"emm-example-key\"]");

        assertTrue(AppStatusInfo.isPatchUpdate());
        assertTrue(AppStatusInfo.getWidgetAnalytics());
        assertFalse(AppStatusInfo.isCertificate());
        // The app id is stored under both "appid" and "appId" in the "app" preferences.
        assertEquals("emm-example", SharedPrefUtils.getString(activity, "app", "appid"));
        assertEquals("emm-example", SharedPrefUtils.getString(activity, "app", "appId"));
        assertEquals("ok", callback(main, "cbInitWithAppKey").getString("status"));
        assertTrue(log().contains("POST /mam/appIn/widgetStartup/postData/"));
    }

    @Test
    public void anotherAppIdKeepsTheDefaultsAndTheConfigCanTurnTheReportOff() throws Exception {
        // The config is written before the plugin is created, and it turns the automatic startup
        // report off.
        try (FileWriter config = new FileWriter(new File(activity.getFilesDir(), "widget/config.xml"))) {
            config.write("<config><EMMConfig AutoStartReport=\"false\"/></config>");
        }
        EUExEMM other = Example.newPlugin(activity, "other-app", 0);

        call(other, "initWithAppKey", "[\"other-key\"]");
        // Nothing is expected to arrive, so the test waits a fixed second before checking that no
        // startup request and no page call happened.
        runFor(1000);

        assertFalse(AppStatusInfo.isPatchUpdate());
        assertTrue(AppStatusInfo.getStartReport());
        assertTrue(AppStatusInfo.isForceConnected());
        assertTrue(EUExEMM.isEMMInit);
        assertFalse(log().contains("widgetStartup"));
        assertTrue(other.page.isEmpty());
    }

    @Test
    public void aSignatureCheckThatFailsStopsTheInit() throws Exception {
        // With the signature check on, init stops at the exit dialog and stores no "appId".
        AppStatusInfo.setCheckAppSign(true);

        call(main, "initWithAppKey", "[\"emm-example-key\"]");

        assertTrue(texts(dialogWith("应用签名校验失败")).contains("[退出应用]"));
        assertNull(SharedPrefUtils.getString(activity, "app", "appId", null));
    }

    @Test
    public void aReportBeforeTheInitIsDoneWaitsForIt() throws Exception {
        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        callback(main, "cbInitWithAppKey");
        // Clearing the flag after a completed init makes widgetStartup queue its result, an entry
        // with what 23, in initCbList instead of calling the page.
        EUExEMM.isEMMInit = false;

        call(main, "widgetStartup", "");
        runUntil("the queued result", () -> !EUExEMM.initCbList.isEmpty());
        assertEquals(23, EUExEMM.initCbList.get(0).what);
        assertTrue(main.page.isEmpty());

        // The next init delivers the queued result as cbWidgetStartup and empties the list.
        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        assertEquals("ok", callback(main, "cbWidgetStartup").getString("status"));
        assertTrue(EUExEMM.initCbList.isEmpty());
    }
}
