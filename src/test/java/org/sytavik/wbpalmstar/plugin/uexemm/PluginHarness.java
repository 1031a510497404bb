/*
 * Base class for all the plugin tests. Before each test it resets the plugin's static state,
 * starts the example device with its server logging into serverLog, builds an activity and creates
 * the main widget's plugin. After each test it stops both analytics threads and the server. Every
 * wait helper goes through runUntil, which pumps the main looper in 20 ms steps for up to 20 s.
 * Work that the plugin's threads post to the main thread therefore runs while the test waits.
 * callback keeps each plugin's unclaimed page calls, so waiting for one callback never loses
 * another.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.sytavik.emmserver.EMMServer;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.SubWidgetAnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMThread;
import org.sytavik.wbpalmstar.plugin.uexemm.example.Example;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppStatusInfo;

/**
 * The device, the EMM server stand-in and the main widget's plugin, as the example sets them up;
 * the plugin's static state starts anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHarness {

    /**
     * Filled on the first reset, then used before every test to put each static AppStatusInfo
     * field back to the value it had then.
     */
    private static Map<Field, Object> sAppStatusDefaults;

    /**
     * The server's request log, written as UTF-8 with auto-flush and read back through log().
     */
    protected final ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
    protected EMMServer server;
    protected Activity activity;
    protected EUExEMM main;

    @Before
    public void startPlugin() throws Exception {
        resetStatics();
        server = Example.startDevice(new PrintStream(serverLog, true, "UTF-8"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        main = Example.newPlugin(activity, Example.MAIN_APP_ID, 0);
    }

    @After
    public void stopServer() {
        // Either thread field may be null. stopSelf ends the loop, and interrupt also breaks a
        // sleep or wait the thread may be in.
        for (SubWidgetAnalyticsThread thread : new SubWidgetAnalyticsThread[]{
                AnalyticsAgent.analyticsThread, AnalyticsAgent.subWidgetReportThread}) {
            if (thread != null) {
                thread.stopSelf();
                thread.interrupt();
            }
        }
        server.stop();
    }

    private static void resetStatics() throws Exception {
        // The agent singleton and EMMThread's receiver are private statics, so they are cleared by
        // reflection. Without this, the next getInstance would return the previous test's agent.
        Field agent = EMMAgent.class.getDeclaredField("sAgent");
        agent.setAccessible(true);
        agent.set(null, null);
        Field receiver = EMMThread.class.getDeclaredField("mReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        EMMAgent.s_rootWgt = null;
        EUExEMM.isEMMInit = false;
        EUExEMM.initCbList.clear();
        AnalyticsAgent.analyticsThread = null;
        AnalyticsAgent.subWidgetReportThread = null;
        // Puts back the 5 s interval that AnalyticsTest lowers.
        SubWidgetAnalyticsThread.INTERVAL_TIME = 5 * 1000;
        if (sAppStatusDefaults == null) {
            sAppStatusDefaults = new HashMap<Field, Object>();
            for (Field field : AppStatusInfo.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    sAppStatusDefaults.put(field, field.get(null));
                }
            }
        }
        for (Map.Entry<Field, Object> entry : sAppStatusDefaults.entrySet()) {
            entry.getKey().set(null, entry.getValue());
        }
    }

    protected String log() {
        return new String(serverLog.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Runs the main looper, its clock with the real one, until done or 20 s have passed.
     */
    protected void runUntil(String what, BooleanSupplier done) throws Exception {
        // The deadline uses wall-clock time, so slow background threads count against the same 20
        // s.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // On timeout the failure message carries the server log and every shown dialog
                // with its showing state.
                StringBuilder dialogs = new StringBuilder();
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    dialogs.append(dialog.isShowing()).append(texts(dialog)).append('\n');
                }
                fail("timed out waiting for " + what + "\nserver:\n" + log() + "dialogs:\n" + dialogs);
            }
            // The sleep lets background threads progress in real time. idleFor then moves the
            // looper clock by the same 20 ms and runs what is due, so posted delays fire at about
            // real pace.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * A wait with a time condition only. Any ms above 20 000 fails through runUntil's limit.
     */
    protected void runFor(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        runUntil("time", () -> System.currentTimeMillis() > end);
    }

    /**
     * Page calls already drained from each plugin but not yet claimed by a callback lookup.
     */
    private final Map<EUExEMM, List<String>> mReceived = new HashMap<EUExEMM, List<String>>();

    /**
     * The JSON of the page's next call of the callback name; other callbacks wait their turn.
     */
    protected JSONObject callback(EUExEMM plugin, String name) throws Exception {
        // drainTo moves everything the page has received so far into this list. The loop stops at
        // the first call with the wanted name, and other calls stay for later lookups.
        List<String> received = mReceived.computeIfAbsent(plugin, p -> new ArrayList<String>());
        String[] found = new String[1];
        runUntil(name, () -> {
            plugin.page.drainTo(received);
            for (Iterator<String> it = received.iterator(); found[0] == null && it.hasNext(); ) {
                Matcher m = Example.CALLBACK.matcher(it.next());
                if (m.find() && m.group(1).equals(name)) {
                    found[0] = m.group(2);
                    it.remove();
                }
            }
            return found[0] != null;
        });
        // Group 2 is a JSON string literal holding JSON text. Wrapping it in brackets and reading
        // element 0 unquotes it; for example "{\"status\":\"ok\"}" becomes {"status":"ok"}.
        return new JSONObject(new JSONArray("[" + found[0] + "]").getString(0));
    }

    protected void call(EUExEMM plugin, String method, String args) throws Exception {
        Example.call(plugin, method, args);
    }

    /**
     * Only dialogs still showing count. If several match, the last one in the shown list is
     * returned.
     */
    protected Dialog dialogWith(String text) throws Exception {
        Dialog[] found = new Dialog[1];
        runUntil("a dialog with " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && texts(dialog).contains(text)) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static boolean anyDialogShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    protected static String texts(Dialog dialog) {
        // The text comes from Example.describe over the window's decor view. Tests match button
        // labels in it as "[label]".
        return Example.describe(dialog.getWindow().getDecorView(), new StringBuilder()).toString();
    }

    protected void serverGets(String request) throws Exception {
        // Passes as soon as the server log contains the request text as a substring.
        runUntil("server request " + request, () -> log().contains(request));
    }

    protected Intent nextService() {
        // Takes the next service the application started, in order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }
}
