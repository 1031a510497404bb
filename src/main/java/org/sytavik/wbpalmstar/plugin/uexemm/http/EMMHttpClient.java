/*
 * Builds the plugin's server endpoint URLs from one configured host, and sends HTTP or HTTPS
 * requests to them through HttpURLConnection. A request either returns its body text and status
 * code, or streams the response into a file. Each request goes the same way: getHttpURLConnection
 * picks a plain or certificate-backed connection from the URL scheme and the static certificate
 * settings, verification headers and stored WebView cookies are added, the body is written, the
 * response is read, and cookie headers are stored back into CookieManager. All state is static, so
 * initUrl and the certificate setters must run before the requests that depend on them.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.HttpRequrstResult;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.InputStreamUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;

@SuppressWarnings("deprecation")
public class EMMHttpClient implements EMMConsts {
    /**
     * When true, https requests made without CA auth, and getHttpClientEx, use the password and
     * path stored by setCertificate instead of the plain helper.
     */
    public static boolean mIsCertificate = false;
    /**
     * Read together with mPath only while mIsCertificate is true; both stay null until
     * setCertificate is called.
     */
    private static String mPassWord = null;
    private static String mPath = null;
    // kept so that close() can release them
    private static List<HttpURLConnection> httpURLConnections = new ArrayList<HttpURLConnection>();
    /**
     * Every client returned by getHttpClientEx is appended here so that close() can shut down its
     * connection manager.
     */
    private static List<HttpClient> httpClients = new ArrayList<HttpClient>();
    //AppCan SSL证书信息
    private static AppCanCertInfo mCertInfo = null;
    /**
     * All endpoint fields start empty, so each getter returns "" until initUrl has run.
     */
    private static String URL_START_REPORT = "";
    private static String URL_ERROR_REPORT = "";
    private static String URL_EVENT_REPORT = "";
    private static String URL_GET_LOGIN_PROPERTY = "";
    private static String URL_REGIST = "";
    private static String URL_LOGIN = "";
    private static String URL_LOGIN_INTERFACE = "";
    private static String URL_QUERY_CERT = "";
    private static String URL_SSLOGIN = "";
    private static String URL_BIND_USER_RELATION = "";
    private static String URL_RELEASE_USER_RELATION = "";
    private static String URL_VALIDATE_CODE = "";
    private static String URL_BOUND_OTHER_INFO = "";
    private static String URL_VALIDATE_BIND_CODE = "";
    private static String URL_LOGOUT = "";
    private static String URL_GET_VERIFICATION_IMAGE = "";
    private static String URL_CHANGE_PASSWORD = "";
    private static String URL_EMM_APPIN = "";
    private static String URL_UPDATE_STRATEGY = "";

    /**
     * Every endpoint is the configured host plus a fixed suffix, except the login interface path
     * and the appIn marker, which have no host. Calling it again rebuilds every field from the
     * current resource value.
     */
    public static void initUrl() {
        String urlHost = EUExUtil.getString("widget_startup_report_host");
        LogUtils.logDebug(true, "initUrl widget_startup_report_host:" + urlHost);
        URL_START_REPORT = urlHost + "/widgetStartup/postData/";
        // The {appId} placeholder is left in the string; callers must replace it before sending.
        URL_GET_LOGIN_PROPERTY = urlHost + "/{appId}/form";
        URL_LOGIN = urlHost + "/login/";
        // Only a relative path, with no host prefix, unlike URL_LOGIN above.
        URL_LOGIN_INTERFACE = "/login/";
        URL_CHANGE_PASSWORD = urlHost + "/changePassword/";
        URL_REGIST = urlHost + "/registe";
        URL_SSLOGIN = urlHost + "/ssoLogin/";
        URL_BIND_USER_RELATION = urlHost + "/bindUserRelation/";
        URL_RELEASE_USER_RELATION = urlHost + "/releaseUserRelation/";
        // The bare marker "appIn" serves both as a returned value and as the cut point for the
        // certificate URL below.
        URL_EMM_APPIN = "appIn";
        URL_LOGOUT = urlHost + "/logout/";
        // Ends with "softToken=" so the caller appends the token value directly.
        URL_GET_VERIFICATION_IMAGE = urlHost + "/validateCode/getValidateCode?softToken=";
        try {
            int index = urlHost.indexOf(URL_EMM_APPIN);
            String ssotokenURL = urlHost.substring(0, index);
            URL_QUERY_CERT = ssotokenURL + "/emm/certManage/downLoadCert?checkCode=";
        } catch (Exception e) {
            LogUtils.logError("widget_startup_report_host error!");
            e.printStackTrace();
        }
        URL_VALIDATE_CODE = urlHost + "/validateCode/";
        URL_BOUND_OTHER_INFO = urlHost + "/bound/";
        URL_VALIDATE_BIND_CODE = urlHost + "/validateBindCode/";
        // The {strategyId} placeholder is left for the caller to fill in.
        URL_UPDATE_STRATEGY = urlHost + "/updateStrategy/{strategyId}";

        URL_ERROR_REPORT = urlHost + "/anError/byFile/";
        URL_EVENT_REPORT = urlHost + "/anEvent/byFile/";
    }

    public static String getUrlStartReport() {
        return URL_START_REPORT;
    }

    public static String getUrlErrorReport() {
        return URL_ERROR_REPORT;
    }

    public static String getUrlEventReport() {
        return URL_EVENT_REPORT;
    }

    public static String getUrlGetLoginProperty() {
        return URL_GET_LOGIN_PROPERTY;
    }

    public static String getUrlRegist() {
        return URL_REGIST;
    }

    public static String getUrlLogin() {
        return URL_LOGIN;
    }

    public static String getUrlLoginInterface() {
        return URL_LOGIN_INTERFACE;
    }

    public static String getUrlQuertyCert() {
        return URL_QUERY_CERT;
    }

    public static String getUrlSSLogin() {
        return URL_SSLOGIN;
    }

    public static String getUrlBindUserRelation() {
        return URL_BIND_USER_RELATION;
    }

    public static String getUrlReleaseUserRelation() {
        return URL_RELEASE_USER_RELATION;
    }

    public static String getUrlValidateCode() {
        return URL_VALIDATE_CODE;
    }

    public static String getUrlBoundOtherInfo() {
        return URL_BOUND_OTHER_INFO;
    }

    public static String getUrlValidateBindCode() {
        return URL_VALIDATE_BIND_CODE;
    }

    public static String getUrlLogout() {
        return URL_LOGOUT;
    }

    public static String getUrlGetVerificationImage() {
        return URL_GET_VERIFICATION_IMAGE;
    }

    public static String getUrlChangePassword() {
        return URL_CHANGE_PASSWORD;
    }

    public static String getUrlEmmAppIn() {
        return URL_EMM_APPIN;
    }

    public static String getUrlUpdateStrategy() {
        return URL_UPDATE_STRATEGY;
    }

    /**
     * Headers are added only when wData is non-null; otherwise the request goes out without the
     * Accept, verification or app-id headers. The two verify codes each take their own
     * currentTimeMillis call, so they can differ if the clock ticks between the two calls.
     */
    private static void addHttpURLConnectionHeader(HttpURLConnection httpConnection, WWidgetDataPlugin wData) {
        if (wData != null) {
            httpConnection.addRequestProperty("Accept", "*/*");
            httpConnection.setRequestProperty("varifyApp",
                SafetyVerify.getAppVerifyCode(wData, System.currentTimeMillis() + ""));
            httpConnection.setRequestProperty("appverify",
                SafetyVerify.getAppVerifyCode(wData, System.currentTimeMillis() + ""));
            httpConnection.setRequestProperty("x-mas-app-id", wData.m_appId);
        }
    }

    // "application/x-www-form-urlencoded"
    public static HttpRequrstResult sendPostDataByNameValuePair(Context mCtx, WWidgetDataPlugin wData, String url,
        List<NameValuePair> nameValuePairs, boolean isCaAuth) {
        // Form-encoded POST; isCaAuth decides whether the AppCan certificate info is used for
        // https.
        return sendHttpRequest(mCtx, wData, url, nameValuePairs, "POST", "application/x-www-form-urlencoded",
            isCaAuth);
    }

    // "application/octet-stream"
    public static HttpRequrstResult sendPostData(Context mCtx, WWidgetDataPlugin wData, String url, String data) {
        // Raw string body sent as octet-stream, always without CA auth.
        return sendHttpRequest(mCtx, wData, url, data, "POST", "application/octet-stream", false);
    }

    /**
     * A GET with an empty body and no Content-Type; the empty string means nothing is written to
     * the connection.
     */
    public static HttpRequrstResult getGetData(Context mCtx, WWidgetDataPlugin wData, String url) {
        return sendHttpRequest(mCtx, wData, url, "", "GET", null, false);
    }

    /**
     * Always returns a non-null result. If no connection could be made, the result is returned
     * untouched. If an exception occurs, the finally block stores whatever was reached: body ""
     * and code -1 when it failed before getResponseCode, or the real code with body "" when only
     * the read failed.
     */
    private static HttpRequrstResult sendHttpRequest(Context mCtx, WWidgetDataPlugin wData, String url,
        List<NameValuePair> nameValuePairs, String requestMethod, String contentType, boolean isCaAuth) {
        LogUtils.logDebugO(true, "sendHttpRequest url:" + url);
        HttpURLConnection httpConnection = getHttpURLConnection(mCtx, url, isCaAuth);
        HttpRequrstResult result = new HttpRequrstResult();
        if (httpConnection != null) {
            addHttpURLConnectionHeader(httpConnection, wData);
            // Cookies that CookieManager holds for this URL go out with the request, so a session
            // set by an earlier response carries over.
            String cookie = getCookie(url);
            if (!TextUtils.isEmpty(cookie)) {
                httpConnection.setRequestProperty("Cookie", cookie);
            }
            if (!TextUtils.isEmpty(contentType)) {
                httpConnection.setRequestProperty("Content-Type", contentType);
            }
            // The converted string is used for logging and for the non-form body branch; form
            // content is encoded separately below.
            String data = EMMDataParser.NameValuePairList2Sting(nameValuePairs);
            LogUtils.logDebugO(true, "httpRequest header:" + httpConnection.getRequestProperties().toString());
            LogUtils.logDebugO(true, "httpRequest data:" + data);
            String responseRes = "";
            int responseCode = -1;
            InputStream in = null;
            OutputStream os = null;
            try {
                // The method, output flag and request properties must all be set before connect(),
                // because HttpURLConnection rejects such changes once connected.
                httpConnection.setRequestMethod(requestMethod);
                httpConnection.setDoOutput(!"GET".equals(requestMethod));
                httpConnection.connect();
                // Form bodies are encoded in UTF-8 by UrlEncodedFormEntity and copied to the
                // connection in 8 KB chunks until read returns -1.
                if ("application/x-www-form-urlencoded".equals(contentType) && nameValuePairs != null) {
                    HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
                    in = entity.getContent();
                    byte[] buffer = new byte[8 * 1024];
                    int len = 0;
                    os = httpConnection.getOutputStream();
                    while ((len = in.read(buffer)) >= 0) {
                        os.write(buffer, 0, len);
                        os.flush();
                    }
                } else {
                    if (!TextUtils.isEmpty(data)) {
                        // getBytes() with no argument uses the platform default charset, unlike
                        // the UTF-8 form branch.
                        byte[] buffer = data.getBytes();
                        os = httpConnection.getOutputStream();
                        os.write(buffer, 0, buffer.length);
                        os.flush();
                    }
                }
                // getInputStream throws IOException for error statuses such as 404 or 500. In that
                // case responseCode is already set, but responseRes stays "" and cookies from that
                // response are not stored.
                responseCode = httpConnection.getResponseCode();
                LogUtils.logDebugO(true, "responseCode = " + responseCode + " url:" + url);
                responseRes = InputStreamUtils.InputStreamTOString(httpConnection.getInputStream());
                LogUtils.logDebugO(true, "res:" + responseRes + " url:" + url);
                handleCookie(url, httpConnection.getHeaderFields());
            } catch (final Exception e) {
                LogUtils.oe("sendHttpRequest Exception", e);
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so callers can tell the outcome apart by
                // checking for code -1 or an empty result.
                result.setResult(responseRes);
                result.setResponseCode(responseCode);
                try {
                    httpConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.logError("sendHttpRequest get HttpRequrstResult error!");
        }

        return result;
    }

    /**
     * Same flow as the list overload, but the string body is always written as raw bytes when it
     * is non-empty, whatever the content type.
     */
    private static HttpRequrstResult sendHttpRequest(Context mCtx, WWidgetDataPlugin wData, String url, String data,
        String requestMethod, String contentType, boolean isCaAuth) {
        LogUtils.logDebugO(true, "sendHttpRequest url:" + url);
        HttpURLConnection httpConnection = getHttpURLConnection(mCtx, url, isCaAuth);
        HttpRequrstResult result = new HttpRequrstResult();
        if (httpConnection != null) {
            addHttpURLConnectionHeader(httpConnection, wData);
            String cookie = getCookie(url);
            if (!TextUtils.isEmpty(cookie)) {
                httpConnection.setRequestProperty("Cookie", cookie);
            }
            if (!TextUtils.isEmpty(contentType)) {
                httpConnection.setRequestProperty("Content-Type", contentType);
            }
            LogUtils.logDebugO(true, "httpRequest header:" + httpConnection.getRequestProperties().toString());
            LogUtils.logDebugO(true, "httpRequest data:" + data);
            String responseRes = "";
            int responseCode = -1;
            OutputStream os = null;
            try {
                httpConnection.setRequestMethod(requestMethod);
                // For GET, doOutput is false, so only an empty data string keeps getOutputStream
                // from being called.
                httpConnection.setDoOutput(!"GET".equals(requestMethod));
                httpConnection.connect();
                if (!TextUtils.isEmpty(data)) {
                    byte[] buffer = data.getBytes();
                    os = httpConnection.getOutputStream();
                    os.write(buffer, 0, buffer.length);
                    os.flush();
                }
                responseCode = httpConnection.getResponseCode();
                LogUtils.logDebugO(true, "responseCode = " + responseCode + " url:" + url);
                responseRes = InputStreamUtils.InputStreamTOString(httpConnection.getInputStream());
                LogUtils.logDebugO(true, "res:" + responseRes + " url:" + url);
                handleCookie(url, httpConnection.getHeaderFields());
            } catch (final Exception e) {
                LogUtils.oe("sendHttpRequest Exception", e);
                e.printStackTrace();
            } finally {
                result.setResult(responseRes);
                result.setResponseCode(responseCode);
                try {
                    httpConnection.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogUtils.logError("sendHttpRequest get HttpRequrstResult error!");
        }

        return result;
    }

    /**
     * Passes null pairs and a null content type, so no Content-Type header is set and the body
     * goes through the raw-data branch.
     */
    public static boolean getGetFileData(Context mCtx, WWidgetDataPlugin wData, String url, File file) {
        return getGetFileData(mCtx, wData, url, null, null, file);
    }

    /**
     * Always sends POST regardless of the name. Returns true only when the status is 200 and at
     * least one byte was written to the file; every other outcome returns false.
     */
    public static boolean getGetFileData(Context mCtx, WWidgetDataPlugin wData, String url,
        List<NameValuePair> nameValuePairs, String contentType, File file) {
        LogUtils.logDebugO(true, "getGetFileData url:" + url);
        boolean isSuccess = false;
        InputStream in = null;
        OutputStream os = null;
        // Always requested without CA auth, so https here depends only on mIsCertificate.
        final HttpURLConnection httpConnection = getHttpURLConnection(
            mCtx, url, false);
        if (httpConnection == null) {
            LogUtils.logError("getGetFileData get HttpURLConnection error!");
            return isSuccess;
        }
        addHttpURLConnectionHeader(httpConnection, wData);
        String cookie = getCookie(url);
        if (!TextUtils.isEmpty(cookie)) {
            httpConnection.setRequestProperty("Cookie", cookie);
        }
        if (!TextUtils.isEmpty(contentType)) {
            httpConnection.setRequestProperty("Content-Type", contentType);
        }
        String data = EMMDataParser.NameValuePairList2Sting(nameValuePairs);
        LogUtils.logDebugO(true,
            "getGetFileData header:" + httpConnection.getRequestProperties()
                .toString());
        try {
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.connect();
            if ("application/x-www-form-urlencoded".equals(contentType) && nameValuePairs != null) {
                HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs,
                    "UTF-8");
                InputStream inNv = entity.getContent();
                byte[] buffer = new byte[8 * 1024];
                int len = 0;
                OutputStream osHttp = httpConnection.getOutputStream();
                while ((len = inNv.read(buffer)) >= 0) {
                    osHttp.write(buffer, 0, len);
                    osHttp.flush();
                }
            } else {
                if (!TextUtils.isEmpty(data)) {
                    byte[] buffer = data.getBytes();
                    OutputStream osHttp = httpConnection.getOutputStream();
                    osHttp.write(buffer, 0, buffer.length);
                    osHttp.flush();
                }
            }
            int responseCode = httpConnection.getResponseCode();
            // On any status other than 200 the file is never opened, so an existing file keeps its
            // contents.
            if (HttpURLConnection.HTTP_OK != responseCode) {
                LogUtils.logError("getGetFileData error code = " + responseCode);
            } else {
                in = httpConnection.getInputStream();
                // FileOutputStream creates the file or truncates an existing one before the copy
                // starts.
                os = new FileOutputStream(file);
                long fileSize = 0;
                byte[] buffer = new byte[4096];
                int read = 0;
                while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                    fileSize += read;
                    os.write(buffer, 0, read);
                }
                os.flush();
                // An empty 200 response leaves a zero-length file behind but still reports
                // failure.
                if (fileSize > 0) {
                    isSuccess = true;
                } else {
                    LogUtils.logDebugO(true, "getGetFileData fileSize="
                        + fileSize);
                }
            }
            // Reached for every status that did not throw, so cookies from a non-200 reply are
            // still stored.
            handleCookie(url, httpConnection.getHeaderFields());
            LogUtils.logDebugO(true, "responseCode = " + responseCode);
        } catch (final Exception e) {
            // The log label names a different method, so search for this text when tracing
            // failures of the file download.
            LogUtils.logDebugO(true, "sendPostJsonData Exception\uff1a"
                + e.getMessage());
            e.printStackTrace();
        } finally {
            // The connection is disconnected before the file and response streams are closed; each
            // close is guarded on its own so that one failure does not skip the other.
            try {
                httpConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    /**
     * Copies the values of four header names into CookieManager under the request URL. Response
     * headers usually carry only Set-Cookie, but all four lists are handled the same way. A null
     * header map or a missing name is skipped.
     */
    private static void handleCookie(String url, Map<String, List<String>> headers) {
        if (headers != null) {
            List<String> setCookies = headers.get("Set-Cookie");
            if (setCookies != null) {
                for (String v : setCookies) {
                    setCookie(url, v);
                }
            }
            List<String> setCookies2 = headers.get("Set-Cookie2");
            if (setCookies2 != null) {
                for (String v : setCookies2) {
                    setCookie(url, v);
                }
            }
            List<String> cookies = headers.get("Cookie");
            if (cookies != null) {
                for (String v : cookies) {
                    setCookie(url, v);
                }
            }
            List<String> cookies2 = headers.get("Cookie2");
            if (cookies2 != null) {
                for (String v : cookies2) {
                    setCookie(url, v);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private final static void setCookie(String inUrl, String cookie) {
        if (cookie != null) {
            CookieManager.getInstance().setCookie(inUrl, cookie);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * May return null when nothing is stored for the URL; every caller checks with
     * TextUtils.isEmpty before setting the header.
     */
    private final static String getCookie(String inUrl) {
        return CookieManager.getInstance().getCookie(inUrl);
    }

    /**
     * The Context argument is not stored or used; only the flag, password and path are kept for
     * later connections.
     */
    public static void setCertificate(boolean isCertificate, String cPassWord, String cPath, Context ctx) {
        mIsCertificate = isCertificate;
        mPassWord = cPassWord;
        mPath = cPath;
    }

    /**
     * 设置AppCan自带CA证书信息
     *
     * @param info 证书信息
     */
    public static void setAppCanCertificate(AppCanCertInfo info) {
        // Used only by requests made with isCaAuth true; while it stays null, those https requests
        // get no connection.
        mCertInfo = info;

    }

    /**
     * Disconnects every recorded connection and shuts down every recorded client, then empties
     * both lists. The null checks matter because getHttpURLConnection also records a null when it
     * fails. One exception stops the rest of the loop and skips the clear calls.
     */
    public static void close() {
        try {
            for (HttpURLConnection connection : httpURLConnections) {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            httpURLConnections.clear();

            for (HttpClient httpClient : httpClients) {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            }
            httpClients.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static HttpURLConnection getHttpURLConnection(Context mCtx, String urlStr, boolean isCaAuth) {
        HttpURLConnection httpConnection = null;
        try {
            if (!TextUtils.isEmpty(urlStr)) {
                URL url = new URL(urlStr);
                if (urlStr.startsWith("http://")) {
                    httpConnection = (HttpURLConnection) url.openConnection();
                } else {
                    // Without CA auth, the certificate stored by setCertificate is used when
                    // mIsCertificate is set; otherwise the plain https helper is used. With CA
                    // auth, only mCertInfo can supply the certificate.
                    if (!isCaAuth) {
                        if (mIsCertificate) {
                            httpConnection = Http.getHttpsURLConnectionWithCert(url, mPassWord, mPath, mCtx);
                        } else {
                            httpConnection = Http.getHttpsURLConnection(url);
                        }
                    } else {
                        if (mCertInfo != null) {
                            httpConnection = Http.getHttpsURLConnectionWithCert(url, mCertInfo.getCertPwd(), mCertInfo
                                .getCertPath(), mCtx);
                        } else {
                            LogUtils.logError(LogUtils.getLineInfo() + "mCertInfo is null");
                        }

                    }
                }
            } else {
                LogUtils.logError("getHttpConnection url is null!");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (httpConnection != null) {
            // Read and connect timeouts are both 40 seconds and apply only to a successfully
            // created connection.
            httpConnection.setReadTimeout(40000);
            httpConnection.setConnectTimeout(40000);
        }

        // The result is recorded even when it is null, and the list is never pruned except by
        // close(), so it grows with every request until close() runs.
        httpURLConnections.add(httpConnection);
        return httpConnection;
    }

    /**
     * Always builds an https client with a 15-second timeout, using the setCertificate values when
     * mIsCertificate is true. The client is recorded for close().
     */
    public static HttpClient getHttpClientEx(Context mCtx) {
        HttpClient httpClient = null;
        if (mIsCertificate) {
            httpClient = Http.getHttpsClientWithCert(mPassWord, mPath, 15000, mCtx);
        } else {
            httpClient = Http.getHttpsClient(15000);
        }
        httpClients.add(httpClient);
        return httpClient;

    }

}
