/*
 * Runs the startup report for a sub-widget plugin, app id emm-sub-1, created with 1 as newPlugin's
 * last argument. Before each test the main widget's init completes. A disabled answer must finish
 * the sub-widget through the main plugin and store status "000". An erase answer must clear only
 * the sub-widget's folder and token.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.example.Example;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class SubWidgetTest extends PluginHarness {

    private EUExEMM sub;

    @Before
    public void openSubWidget() throws Exception {
        // Waiting for the main callback ensures the main init has finished before the sub-widget
        // plugin is created.
        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        callback(main, "cbInitWithAppKey");
        sub = Example.newPlugin(activity, "emm-sub-1", 1);
    }

    @Test
    public void aDisabledSubWidgetIsFinishedThroughTheEngine() throws Exception {
        server.answers("startup-disabled.json");

        call(sub, "widgetStartup", "");
        assertTrue(texts(dialogWith("应用 emm-sub-1 已被管理员停用")).contains("[退出]"));
        // Clicking exit hands the finish to the main plugin, which records the app id with the
        // dialog's message in finishedWidgets.
        Example.click("退出");

        runUntil("the widget finished", () -> !main.finishedWidgets.isEmpty());
        assertEquals("[emm-sub-1: 应用 emm-sub-1 已被管理员停用]", main.finishedWidgets.toString());
        assertEquals("000", new org.json.JSONObject(SharedPrefUtils.getString(activity, "saveDataemm-sub-1",
                "reportResult")).getString("widgetStatus"));
    }

    @Test
    public void anEraseOrderErasesOnlyTheSubWidgetsData() throws Exception {
        // The folder and the main widget's token are created so the test can see what the erase
        // removes and what it keeps.
        File folder = new File(activity.getFilesDir(), "widgets/emm-sub-1");
        folder.mkdirs();
        SharedPrefUtils.putString(activity, "accessToken", "accessToken_emm-sub-1", "sub-token");
        SharedPrefUtils.putString(activity, "accessToken", "accessToken_emm-example", "main-token");
        server.answers("startup-erase.json");

        call(sub, "widgetStartup", "");

        assertEquals("emm-sub-1", callback(sub, "cbEraseSubAppData").getString("appId"));
        assertFalse(folder.exists());
        assertEquals("", SharedPrefUtils.getString(activity, "accessToken", "accessToken_emm-sub-1"));
        assertEquals("main-token", SharedPrefUtils.getString(activity, "accessToken", "accessToken_emm-example"));
        // config.xml belongs to the main widget and must survive a sub-widget erase.
        assertTrue(new File(activity.getFilesDir(), "widget/config.xml").exists());
    }
}
