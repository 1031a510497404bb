package org.sytavik.emmserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the EMM server (not to be had here), on the loopback address only. Each request,
 * its path and then, after a space, its body, if any, is matched in the data file's order against
 * the regular expressions that key answers.json in the folder given; files named after it overlay those answers. An answer is
 * JSON whose "${name}" places are filled with the request's fields (form or JSON body, query),
 * "${host}" (this server), "${appId}" (the x-mas-app-id header, unless a field names it) and
 * "${token}" (the path's last part). An answer {"$file": name} sends that file of files/, from
 * the offset a "Range: bytes=N-" header asks. Requests through an HTTP proxy setting (the IP
 * location look-ups) come here too. Each request is printed.
 */
public class EMMServer {

    private static final Pattern PLACE = Pattern.compile("\\$\\{([A-Za-z0-9_]+)\\}");

    private final File mDir;
    private final int mPort;
    private final PrintStream mLog;
    private final Map<String, Object> mAnswers = new LinkedHashMap<String, Object>();
    private HttpServer mServer;

    public EMMServer(File dir, int port, PrintStream log) {
        mDir = dir;
        mPort = port;
        mLog = log;
    }

    /**
     * Answers from answers.json, then from each of overlays in turn.
     */
    public synchronized void answers(String... overlays) throws Exception {
        mAnswers.clear();
        load("answers.json");
        for (String overlay : overlays) {
            load(overlay);
        }
    }

    private void load(String name) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(mDir, name).toPath()),
                StandardCharsets.UTF_8));
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            mAnswers.put(key, json.get(key));
        }
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                mLog.println("[emm-server] error " + e);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> fields = new LinkedHashMap<String, String>();
        String appId = exchange.getRequestHeaders().getFirst("x-mas-app-id");
        if (appId != null) {
            fields.put("appId", appId);
        }
        fields.put("host", "http://127.0.0.1:" + mPort);
        fields.put("token", path.substring(path.lastIndexOf('/') + 1));
        String query = exchange.getRequestURI().getRawQuery();
        parseForm(query, fields);
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            JSONObject json = new JSONObject(text);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                fields.put(key, json.optString(key));
            }
        } else {
            parseForm(text, fields);
        }

        String request = text.isEmpty() ? path : path + " " + text;
        String range = exchange.getRequestHeaders().getFirst("Range");
        mLog.println("[emm-server] " + exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                + (text.isEmpty() ? "" : " " + text) + (range == null ? "" : " [" + range + "]"));
        Object answer = null;
        synchronized (this) {
            for (Map.Entry<String, Object> entry : mAnswers.entrySet()) {
                if (Pattern.compile(entry.getKey()).matcher(request).find()) {
                    answer = entry.getValue();
                    break;
                }
            }
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String filled = fill(answer.toString(), fields);
        JSONObject filledJson = filled.startsWith("{") ? new JSONObject(filled) : null;
        if (filledJson != null && filledJson.has("$file")) {
            sendFile(exchange, new File(new File(mDir, "files"), filledJson.getString("$file")), range);
            return;
        }
        byte[] out = filled.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
    }

    private static String fill(String template, Map<String, String> fields) {
        Matcher m = PLACE.matcher(template);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String value = fields.get(m.group(1));
            String quoted = JSONObject.quote(value == null ? "" : value);
            m.appendReplacement(out, Matcher.quoteReplacement(quoted.substring(1, quoted.length() - 1)));
        }
        m.appendTail(out);
        return out.toString();
    }

    private void sendFile(HttpExchange exchange, File file, String range) throws IOException {
        if (!file.isFile()) {
            mLog.println("[emm-server] no file " + file.getName());
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long from = 0;
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
        }
        long length = file.length() - from;
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(from);
            byte[] buffer = new byte[4096];
            OutputStream out = exchange.getResponseBody();
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }

    private static void parseForm(String form, Map<String, String> fields) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }
}
