/*
 * Runs a script of page calls against the plugin inside a Robolectric device, with a local EMM
 * server, and prints everything the page and the user would see. main puts the script path in the
 * example.calls property and runs the run test, which starts the device and server, builds an
 * Activity, opens the main widget, then performs each script line and settles. One plugin is kept
 * per appId in mPlugins, and mCurrent is the one that receives calls and record lines. After every
 * line, settle advances the main looper and report drains what appeared: page callbacks, finished
 * widgets, dialog texts, started activities and services, and toasts.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.sytavik.emmserver.EMMServer;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.AnalyticsThread;
import org.sytavik.wbpalmstar.plugin.uexemm.analytics.Event;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * Plays the engine around the plugin: a device and an Activity (Robolectric), the EMM server
 * stand-in, and a page that makes the calls of a file, one a line:
 * <pre>
 * method [json argument, ...] | method {json argument}   a call from the page
 * click TEXT | type TEXT             the user clicks a dialog's button, types into its field
 * widget APPID TYPE                  the page of that widget (type 0: main) makes the next calls
 * server answers FILE... | server stop | server start
 * view NAME | event NAME | error TEXT                what the engine records for the audit
 * broadcast ACTION {extras}          another plugin's broadcast
 * clean | wait MS | # text
 * </pre>
 * After each line the main looper runs until nothing new shows for a while; every callback the
 * page gets, every dialog's texts and buttons, and every intent started are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The appId of the main widget (type 0) that run opens before the first script line.
     */
    public static final String MAIN_APP_ID = "emm-example";
    public static final String APP_KEY = "emm-example-key";
    /**
     * The server listens on this port, and http.proxyPort points at it, so plain HTTP requests
     * made through the proxy settings reach it.
     */
    public static final int SERVER_PORT = 18741;
    /**
     * Matches a script ending in the form handleMessage builds. Group 1 is the callback name and
     * group 2 is the quoted string argument. For example,
     * if(uexEMM.cbLogin){uexEMM.cbLogin("{\"s\":1}");} gives cbLogin and the literal "{\"s\":1}".
     */
    public static final Pattern CALLBACK = Pattern.compile("uexEMM\\.(\\w+)\\((\".*\")\\);}$");

    /**
     * Insertion-ordered, so report prints pages in the order their widgets were first opened.
     */
    private final Map<String, EUExEMM> mPlugins = new LinkedHashMap<String, EUExEMM>();
    /**
     * Keyed by identity; holds the text last printed for each dialog, or null once it stopped
     * showing, so report prints only changes.
     */
    private final Map<Dialog, String> mDialogs = new IdentityHashMap<Dialog, String>();
    /**
     * How many toasts have already been printed.
     */
    private int mToasts;
    /**
     * The plugin of the page that makes the next calls; openWidget sets it.
     */
    private EUExEMM mCurrent;
    private Activity mActivity;
    private EMMServer mServer;

    /**
     * The optional first argument becomes the script path. The exit code is 0 only when the test
     * passed, and each failure's trace is printed first.
     */
    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("example.calls", args[0]);
        }
        Result result = new JUnitCore().run(Example.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The script path must be set in example.calls; without it the property is null and
        // building the File throws NullPointerException.
        List<String> lines = Files.readAllLines(new File(System.getProperty("example.calls")).toPath(),
                StandardCharsets.UTF_8);
        mServer = startDevice(System.out);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The finally block stops the server even when a line fails outside perform's own catch.
        try {
            openWidget(MAIN_APP_ID, 0);
            for (String line : lines) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                System.out.println("\n> " + line);
                // Comment lines are echoed but neither performed nor followed by a settle.
                if (!line.startsWith("#")) {
                    try {
                        perform(line);
                    } catch (Exception e) {
                        // Methods reached through reflection arrive wrapped in
                        // InvocationTargetException, so their cause is printed instead. Any
                        // failure is printed with "!" and the script goes on.
                        Throwable cause = e.getCause() != null ? e.getCause() : e;
                        System.out.println("! " + cause);
                    }
                    // Every performed line is followed by at least 1.5 s with nothing new.
                    settle(1500);
                }
            }
        } finally {
            mServer.stop();
        }
    }

    /**
     * The device the engine runs on, and the EMM server on this machine. The IP location look-ups
     * reach the server through the proxy setting. The server prints each request to log.
     */
    public static EMMServer startDevice(PrintStream log) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and the device id let the plugin read a device id from the
        // TelephonyManager.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("867530900000001");
        // Marks external storage as mounted, so the SD-card paths used for error records count as
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
        // CookieSyncManager.getInstance fails unless createInstance ran first.
        CookieSyncManager.createInstance(app);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(SERVER_PORT));
        // Writes config.xml into files/widget, the same folder newPlugin gives a type 0 widget.
        // Its version 1.0.0 matches the m_ver that newPlugin sets.
        File widget = new File(app.getFilesDir(), "widget");
        widget.mkdirs();
        try (FileWriter config = new FileWriter(new File(widget, "config.xml"))) {
            config.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config><version>1.0.0</version>"
                    + "<EMMConfig AutoStartReport=\"true\" RealTimePatchUpdate=\"true\"/></config>\n");
        }
        // The folder of the server's files comes from emm.server.dir and defaults to
        // stubs/emm-server under the working directory.
        EMMServer server = new EMMServer(new File(System.getProperty("emm.server.dir", "stubs/emm-server")),
                SERVER_PORT, log);
        server.answers();
        server.start();
        return server;
    }

    /**
     * The engine's data of a widget and the plugin for its page.
     */
    public static EUExEMM newPlugin(Activity activity, String appId, int type) {
        // A type 0 widget gets files/widget as its path; any other type gets files/widgets/APPID.
        WWidgetData data = new WWidgetData();
        data.m_appId = appId;
        data.m_ver = "1.0.0";
        data.m_wgtType = type;
        data.m_widgetPath = type == 0 ? new File(activity.getFilesDir(), "widget").getPath()
                : new File(activity.getFilesDir(), "widgets/" + appId).getPath();
        return new EUExEMM(activity, data);
    }

    /**
     * The type counts only when the appId is first seen. A later "widget" line for the same appId
     * reuses the plugin it made first, with that plugin's first type.
     */
    private void openWidget(String appId, int type) {
        mCurrent = mPlugins.get(appId);
        if (mCurrent == null) {
            mCurrent = newPlugin(mActivity, appId, type);
            mPlugins.put(appId, mCurrent);
        }
    }

    private void perform(String line) throws Exception {
        // A limit of 2 keeps the spaces inside a JSON argument. For example, "login {\"a\": 1}"
        // gives the words "login" and "{\"a\": 1}".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "click":
                click(rest);
                break;
            case "type":
                field().setText(rest);
                break;
            case "widget":
                String[] widget = rest.split("\\s+");
                // Both the appId and the type are needed; a missing word throws
                // ArrayIndexOutOfBoundsException, which run prints.
                openWidget(widget[0], Integer.parseInt(widget[1]));
                break;
            case "server":
                String[] server = rest.split("\\s+");
                if ("stop".equals(server[0])) {
                    mServer.stop();
                } else if ("start".equals(server[0])) {
                    mServer.start();
                } else {
                    // Any first word other than stop or start ends up here. For example, "answers
                    // a.json b.json" drops its first word and passes [a.json, b.json].
                    mServer.answers(Arrays.copyOfRange(server, 1, server.length));
                }
                break;
            case "view":
                recordView(mCurrent, rest);
                break;
            case "event":
                recordEvent(mCurrent, rest);
                break;
            case "error":
                recordError(rest);
                break;
            case "broadcast":
                String[] broadcast = rest.split("\\s+", 2);
                Intent intent = new Intent(broadcast[0]);
                // Without a JSON part the broadcast has no extras. Each extra is put as a string.
                JSONObject extras = new JSONObject(broadcast.length > 1 ? broadcast[1] : "{}");
                for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                    String key = it.next();
                    intent.putExtra(key, extras.getString(key));
                }
                mActivity.sendBroadcast(intent);
                break;
            case "clean":
                // The plugin stays in mPlugins, so its page is still polled by report.
                mCurrent.destroy();
                break;
            case "wait":
                settle(Long.parseLong(rest));
                break;
            default:
                // Any other first word is taken as the name of a plugin method.
                call(mCurrent, words[0], rest);
        }
    }

    /**
     * The page calls method with the arguments of a JSON array, or with one JSON argument.
     */
    public static void call(EUExEMM plugin, String method, String args) throws Exception {
        // A leading "[" means a JSON array whose elements become the arguments. For example,
        // ["a",{"b":1}] gives "a" and {"b":1}. Any other non-empty text is one argument, and empty
        // text gives an empty array.
        List<String> params = new ArrayList<String>();
        if (args.startsWith("[")) {
            JSONArray array = new JSONArray(args);
            for (int i = 0; i < array.length(); i++) {
                params.add(array.get(i).toString());
            }
        } else if (!args.isEmpty()) {
            params.add(args);
        }
        // The method must be public and take exactly one String[], otherwise NoSuchMethodException
        // is thrown. The cast to Object passes the array as that one argument rather than
        // spreading it as varargs.
        EUExEMM.class.getMethod(method, String[].class).invoke(plugin, (Object) params.toArray(new String[0]));
    }

    /**
     * The engine records a page shown and closed, as the audit report reads them.
     */
    public static void recordView(EUExEMM plugin, String name) {
        // Adds one opened and one closed entry that share the key NAME#1. The start and end time
        // are the same, the duration is "1200" and the view comes from "root".
        String now = String.valueOf(System.currentTimeMillis());
        String appId = plugin.getWidgetData().m_appId;
        AnalyticsAgent.startViewList.add(new String[]{name, name + "#1", now, "root", appId});
        AnalyticsAgent.endViewList.add(new String[]{name + "#1", "1200", now});
    }

    /**
     * Counts one click of 300 time units with the attribute button:NAME. A second event with the
     * same name replaces the first one for that appId.
     */
    public static void recordEvent(EUExEMM plugin, String name) {
        String appId = plugin.getWidgetData().m_appId;
        Event event = new Event();
        event.m_type = 1;
        event.m_clickNum = 1;
        event.m_totalTime = 300;
        event.m_dict = "button:" + name;
        // The map's lock is held over the get-or-create of the inner map, so writers that also
        // lock it cannot each put a new one.
        synchronized (AnalyticsThread.sEventMap) {
            HashMap<String, Event> events = AnalyticsThread.sEventMap.get(appId);
            if (events == null) {
                events = new HashMap<String, Event>();
                AnalyticsThread.sEventMap.put(appId, events);
            }
            events.put(name, event);
        }
    }

    /**
     * Each record goes into its own file named after nanoTime, with the text ending in "\r".
     */
    public static void recordError(String text) throws Exception {
        File folder = new File(AnalyticsAgent.getErrorFolder());
        folder.mkdirs();
        try (FileWriter error = new FileWriter(new File(folder, "error-" + System.nanoTime() + ".txt"))) {
            error.write(text + "\r");
        }
    }

    /**
     * Runs the main looper, its clock with the real one, until nothing new shows for quietMs.
     */
    private void settle(long quietMs) throws Exception {
        // quietSince moves forward whenever report prints something. The loop ends after quietMs
        // without news, or after 60 s in total. Each round sleeps 50 ms and advances the looper by
        // 50 ms, so delayed messages fire at real-time pace. For example, "wait 3000" takes at
        // least 3 s.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60_000;
        while (System.currentTimeMillis() - quietSince < quietMs && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (report()) {
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /**
     * Prints what is new; true when there was something.
     */
    private boolean report() throws Exception {
        boolean any = false;
        for (EUExEMM plugin : mPlugins.values()) {
            String script;
            // Drains the page's script queue; poll gives null once it is empty.
            while ((script = plugin.page.poll()) != null) {
                Matcher m = CALLBACK.matcher(script);
                String appId = plugin.getWidgetData().m_appId;
                // On a match, the quoted argument is wrapped in brackets and parsed as a JSON
                // array, which unquotes it. For example, "{\"a\":1}" prints as {"a":1}. Anything
                // else is printed whole.
                System.out.println(m.find()
                        ? "[page " + appId + "] " + m.group(1) + " " + new JSONArray("[" + m.group(2) + "]").getString(0)
                        : "[page " + appId + "] " + script);
                any = true;
            }
            for (String finished : plugin.finishedWidgets) {
                System.out.println("[engine] finishWidget " + finished);
                plugin.finishedWidgets.remove(finished);
                any = true;
            }
        }
        // getShownDialogs also returns dialogs that have closed since, and their text becomes null
        // here.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String text = dialog.isShowing() ? describe(dialog.getWindow().getDecorView(), new StringBuilder()).toString() : null;
            String before = mDialogs.put(dialog, text);
            // A showing dialog is printed again whenever its text changes, such as a new
            // percentage on a progress bar.
            if (text != null && !text.equals(before)) {
                System.out.println("[dialog]" + text);
                any = true;
            } else if (text == null && before != null) {
                System.out.println("[dialog closed]" + before);
                any = true;
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every activity started since the last check.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("[engine] activity started: " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
            any = true;
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // The service class and the int extra "type" are printed, with -1 when the extra is
            // absent.
            System.out.println("[engine] service started: " + intent.getComponent().getClassName() + " type=" + intent.getIntExtra("type", -1));
            any = true;
        }
        // Only the latest toast's text is printed, even when several were shown since the last
        // check.
        if (ShadowToast.shownToastCount() > mToasts) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            any = true;
        }
        return any;
    }

    /**
     * The texts, fields, buttons and progress bars shown in view, in layout order.
     */
    public static StringBuilder describe(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // EditText and Button both extend TextView, so they must be tested before the TextView
        // case. Empty TextViews are skipped. For example, output reads "Title" field[Code]() [OK].
        if (view instanceof EditText) {
            out.append(" field[").append(((EditText) view).getHint()).append("](").append(((EditText) view).getText()).append(")");
        } else if (view instanceof Button) {
            out.append(" [").append(((Button) view).getText()).append("]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append("\"");
        } else if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate()) {
            out.append(" (spinner)");
        } else if (view instanceof ProgressBar) {
            out.append(" (").append(((ProgressBar) view).getProgress()).append("%)");
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Finds every visible view of the given type in the dialogs still showing, in dialog order and
     * then layout order.
     */
    private static List<View> shownViews(Class<? extends View> type) {
        List<View> views = new ArrayList<View>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collect(dialog.getWindow().getDecorView(), type, views);
            }
        }
        return views;
    }

    /**
     * Unlike describe, this also descends into views that match.
     */
    private static void collect(View view, Class<? extends View> type, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /**
     * Clicks the shown button whose text is text.
     */
    public static void click(String text) {
        // The first button whose text equals text gets the click.
        for (View button : shownViews(Button.class)) {
            if (text.contentEquals(((Button) button).getText())) {
                button.performClick();
                return;
            }
        }
        // perform's caller prints this failure, and the script goes on.
        throw new IllegalStateException("no button " + text + " shown");
    }

    /**
     * The first visible EditText of the showing dialogs; a "type" line replaces its text.
     */
    public static EditText field() {
        List<View> fields = shownViews(EditText.class);
        if (fields.isEmpty()) {
            throw new IllegalStateException("no field shown");
        }
        return (EditText) fields.get(0);
    }
}
