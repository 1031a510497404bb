/*
 * Drives the analytics reporting threads through the plugin and the test server, and checks that
 * recorded views and events arrive at the server as request lines. Each test records its data with
 * the example helpers first. It then makes the init or startup call that starts a thread, and
 * waits for the matching substring in the server log. Both threads are static fields of
 * AnalyticsAgent, so the tests read and join them there. The harness resets those fields and the
 * pass interval before every test.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.example.Example;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

public class AnalyticsTest extends PluginHarness {

    @Before
    public void shortPasses() {
        SubWidgetAnalyticsThread.INTERVAL_TIME = 100;
    }

    @Test
    public void theMainWidgetsThreadReportsTheRecordedViewsAndEvents() throws Exception {
        Example.recordView(main, "home");
        Example.recordEvent(main, "login-button");
        // The answer files are queued on the server before the call whose requests they are meant
        // to answer.
        server.answers("startup-analytics.json");

        call(main, "initWithAppKey", "[\"emm-example-key\"]");

        // Views go out with a leading 0 and events with a leading 1. After a successful upload the
        // view list is left empty.
        serverGets("0;home;home#1;");
        serverGets("1;login-button;1;300;[button:login-button]");
        assertTrue(AnalyticsAgent.analyticsThread.isAlive());
        assertTrue(AnalyticsAgent.startViewList.isEmpty());
    }

    @Test
    public void anUploadThatFailsKeepsItsData() throws Exception {
        Example.recordEvent(main, "settings-button");
        server.answers("startup-analytics.json", "events-fail.json");

        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        serverGets("1;settings-button;");
        // Stopping and joining the thread lets the test read what it saved after its last pass.
        // The 5 s join keeps a stuck thread from hanging the test.
        AnalyticsAgent.analyticsThread.stopSelf();
        AnalyticsAgent.analyticsThread.join(5000);

        assertFalse(AnalyticsAgent.analyticsThread.isAlive());
        // The upload answered with events-fail.json leaves the event text in the preferences file
        // named "saveData" plus the main app id, under "reportData".
        assertTrue(SharedPrefUtils.getString(activity, "saveData" + Example.MAIN_APP_ID, "reportData")
                .contains("1;settings-button;1;300;"));
    }

    @Test
    public void aSubWidgetsThreadReportsUntilItsUpdateIsAcknowledged() throws Exception {
        call(main, "initWithAppKey", "[\"emm-example-key\"]");
        callback(main, "cbInitWithAppKey");
        EUExEMM sub = Example.newPlugin(activity, "emm-sub-1", 1);
        Example.recordEvent(sub, "sub-button");
        server.answers("startup-analytics.json");

        call(sub, "widgetStartup", "");
        serverGets("1;sub-button;1;300;");
        SubWidgetAnalyticsThread thread = AnalyticsAgent.subWidgetReportThread;

        // An acknowledgement for another app id, and a cancellation for this one, must both leave
        // the thread running. runFor(300) gives it about three 100 ms passes to react wrongly.
        activity.sendBroadcast(new Intent("org.sytavik.emm.widgetupdate.event.ack.action")
                .putExtra("appId", "emm-sub-2").putExtra("type", "doUpdateWithConfirm"));
        activity.sendBroadcast(new Intent("org.sytavik.emm.widgetupdate.event.ack.action")
                .putExtra("appId", "emm-sub-1").putExtra("type", "updateCancelled"));
        runFor(300);
        assertTrue(thread.isAlive());
        // Only doUpdateWithConfirm for the sub-widget's own app id ends its thread. No callback
        // reaches the sub-widget's page along the way.
        activity.sendBroadcast(new Intent("org.sytavik.emm.widgetupdate.event.ack.action")
                .putExtra("appId", "emm-sub-1").putExtra("type", "doUpdateWithConfirm"));
        runFor(100);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(sub.page.isEmpty());
    }
}
