/*
 * Bridges page calls to the EMM agent: each public method taking String[] forwards its page
 * arguments to the shared EMMAgent, together with the plugin's own copy of the widget data, its
 * handler and the context. Results come back through EMMHandler on the main looper. There,
 * handleMessage turns the result id into a callback name from CALLBACKS and hands a script to
 * onCallback. The static isEMMInit and initCbList are shared by all plugins; initWithAppKey sets
 * the first and flushes the second.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.EUExBase;
import org.sytavik.wbpalmstar.plugin.uexemm.dialog.EmmDialog;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppStatusInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.StringUtils;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

/**
 * The plugin's entry: the engine creates it for a page and calls its methods from JavaScript
 * (uexEMM.xxx), each with the page's arguments as strings. Results reach the page as calls of
 * uexEMM.cbXxx.
 */
public class EUExEMM extends EUExBase implements EMMConsts {

    /**
     * Set once initWithAppKey is done; start-up report results that come before are queued in
     * initCbList.
     */
    public static boolean isEMMInit = false;
    /**
     * A synchronized list; iterating it needs its lock, which initWithAppKey holds while flushing.
     */
    public static List<EMMHandler.CbHandlerInfo> initCbList = Collections.synchronizedList(
            new ArrayList<EMMHandler.CbHandlerInfo>());

    /**
     * The page's callback for each result id.
     */
    private static final SparseArray<String> CALLBACKS = new SparseArray<String>();

    static {
        CALLBACKS.put(1, "cbGetLoginProperty");
        CALLBACKS.put(2, "cbRegist");
        CALLBACKS.put(3, "cbLogin");
        CALLBACKS.put(4, "cbSsoLogin");
        CALLBACKS.put(5, "cbBindUserRelation");
        CALLBACKS.put(6, "cbValidateCode");
        CALLBACKS.put(7, "cbBoundOtherInfo");
        CALLBACKS.put(8, "cbValidateBindCode");
        CALLBACKS.put(9, "cbLogout");
        CALLBACKS.put(14, "cbGetVerificationImage");
        CALLBACKS.put(19, "cbChangePassword");
        CALLBACKS.put(20, "cbWidgetPatchUpdate");
        CALLBACKS.put(21, "cbQueryUserCertFile");
        CALLBACKS.put(22, "cbInitWithAppKey");
        CALLBACKS.put(23, "cbWidgetStartup");
        CALLBACKS.put(25, "cbReleaseUserRelation");
        CALLBACKS.put(28, "cbEraseMainAppData");
        CALLBACKS.put(29, "cbEraseSubAppData");
        CALLBACKS.put(30, "cbGetSoftToken");
    }

    /**
     * This handler is passed to every agent call that reports a result.
     */
    public EMMHandler cbHandler;
    /**
     * A copy of the engine's widget fields in the plugin's own data type, which is what the agent
     * takes.
     */
    private final WWidgetDataPlugin mWData;
    private final EMMAgent mAgent;

    public EUExEMM(Context context, WWidgetData widgetData) {
        super(context, widgetData);
        EUExUtil.init(context);
        cbHandler = new EMMHandler();
        mWData = new WWidgetDataPlugin();
        mWData.m_appId = widgetData.m_appId;
        mWData.m_appkey = widgetData.m_appkey;
        mWData.m_ver = widgetData.m_ver;
        mWData.m_wgtType = widgetData.m_wgtType;
        mWData.m_widgetPath = widgetData.m_widgetPath;
        // The agent is a single shared instance, and each new plugin registers itself with it.
        mAgent = EMMAgent.getInstance();
        mAgent.setEUExEMMInstance(this);
    }

    /**
     * Gives null when params is null or too short, for example index 1 of ["a"].
     */
    private static String arg(String[] params, int index) {
        return params != null && params.length > index ? params[index] : null;
    }

    /**
     * params[0]: the app key. Runs the start-up report too when the widget's config allows it.
     */
    public void initWithAppKey(String[] params) {
        mAgent.initWithAppKey(arg(params, 0), mWData, mContext);
        // The start-up report runs only when both AppStatusInfo and the widget's config allow it.
        if (AppStatusInfo.getStartReport() && EMMUtils.isAutoStartReport(mContext)) {
            mAgent.widgetStartup(mContext, cbHandler, mWData, true);
        }
        // The queued results are sent in arrival order under the list's lock, then the queue is
        // cleared.
        isEMMInit = true;
        synchronized (initCbList) {
            for (EMMHandler.CbHandlerInfo info : initCbList) {
                // send2Callback only posts a message, so the page sees these results once the main
                // looper runs.
                info.handler.send2Callback(info.result, info.what);
            }
            initCbList.clear();
        }
    }

    public void widgetStartup(String[] params) {
        mAgent.widgetStartup(mContext, cbHandler, mWData, false);
    }

    public void getLoginProperty(String[] params) {
        mAgent.getLoginProperty(mWData, cbHandler, mContext);
    }

    public void regist(String[] params) {
        mAgent.regist(arg(params, 0), mWData, cbHandler, mContext);
    }

    /**
     * params[0]: the login fields; params[1], optional: the CA certificate settings, whose
     * certificate is the one queryUserCertFile saved for this loginName.
     */
    public void login(String[] params) {
        // With a second argument, the user name comes from loginName in the first argument. The
        // certificate path is read from the "cert_infor" preferences under the MD5 of that name,
        // or is null when none was saved. The settings are then set on EMMHttpClient before the
        // agent logs in.
        AppCanCertInfo certInfo = null;
        String certJson = arg(params, 1);
        if (certJson != null) {
            certInfo = EMMDataParser.parseCertInfoJson(certJson);
            String loginName = loginName(arg(params, 0));
            certInfo.setUserName(loginName);
            certInfo.setCertPath(SharedPrefUtils.getString(mContext, "cert_infor",
                    MD5Encryption.getMD5Code(loginName), null));
            EMMHttpClient.setAppCanCertificate(certInfo);
        }
        mAgent.login(arg(params, 0), mWData, cbHandler, mContext, certInfo);
    }

    /**
     * Gives "" instead of null, so hashing and setUserName always get a string.
     */
    private static String loginName(String json) {
        String loginName = StringUtils.getString(json, "loginName");
        return loginName == null ? "" : loginName;
    }

    public void ssoLogin(String[] params) {
        mAgent.ssoLogin(arg(params, 0), mWData, cbHandler, mContext);
    }

    public void bindUserRelation(String[] params) {
        mAgent.bindUserRelation(arg(params, 0), mWData, cbHandler, mContext);
    }

    public void releaseUserRelation(String[] params) {
        mAgent.releaseUserRelation(arg(params, 0), mWData, cbHandler, mContext);
    }

    public void validateCode(String[] params) {
        mAgent.validateCode(arg(params, 0), mWData, cbHandler, mContext);
    }

    public void validateBindCode(String[] params) {
        mAgent.validateBindCode(arg(params, 0), mWData, cbHandler, mContext);
    }

    public void boundOtherInfo(String[] params) {
        mAgent.boundOtherInfo(arg(params, 0), mWData, cbHandler, mContext);
    }

    /**
     * params[0], optional: the logout fields; without it the saved access token is sent.
     */
    public void logout(String[] params) {
        mAgent.logout(arg(params, 0), mWData, cbHandler, mContext);
    }

    public void getVerificationImage(String[] params) {
        mAgent.getVerificationImage(mWData, cbHandler, mContext);
    }

    public void changePassword(String[] params) {
        mAgent.changePassword(arg(params, 0), mWData, cbHandler, mContext);
    }

    /**
     * params[0]: {"loginName": ...}, the user whose certificate is fetched after the check code is
     * typed.
     */
    public void queryUserCertFile(String[] params) {
        // The same JSON gives both the certificate settings and the loginName.
        String json = arg(params, 0);
        AppCanCertInfo certInfo = EMMDataParser.parseCertInfoJson(json);
        certInfo.setUserName(loginName(json));
        mAgent.queryUserCertFile(mWData, cbHandler, mContext, certInfo);
    }

    @Override
    protected boolean clean() {
        // Clears the agent's state and reports the clean as done.
        mAgent.clear();
        return true;
    }

    /**
     * Hands results to the page on the main thread.
     */
    public class EMMHandler extends Handler {

        public EMMHandler() {
            // Bound to the main looper, so handleMessage runs on the main thread whichever thread
            // posts.
            super(Looper.getMainLooper());
        }

        public void send2Callback(String result, int id) {
            // The id travels as what and the result as obj.
            sendMessage(obtainMessage(id, result));
        }

        /**
         * The erase of appId is done (28: main widget, 29: sub widget) after delayMs.
         */
        public void sendMessageDelayed(String appId, int what, long delayMs) {
            // For the erase messages, obj holds the appId instead of a result.
            sendMessageDelayed(obtainMessage(what, appId), delayMs);
        }

        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            if (msg.what == 28 || msg.what == 29) {
                EmmDialog.dismissEraseDataDialog();
                // For erase ids, the erase dialog is dismissed and the appId is wrapped as JSON.
                // For example, emm-example becomes {"appId":"emm-example"}.
                result = "{\"appId\":" + JSONObject.quote(result) + "}";
            }
            String callback = CALLBACKS.get(msg.what);
            // The result is passed as a quoted string literal, and the script calls the callback
            // only when the page defines it.
            onCallback("if(uexEMM." + callback + "){uexEMM." + callback + "(" + JSONObject.quote(result) + ");}");
        }

        /**
         * A result waiting until the plugin is initialised.
         */
        public class CbHandlerInfo {
            /**
             * A result and its id, together with the handler that sends them once initWithAppKey
             * runs.
             */
            public final String result;
            public final int what;
            public final EMMHandler handler;

            public CbHandlerInfo(String result, int what, EMMHandler handler) {
                this.result = result;
                this.what = what;
                this.handler = handler;
            }
        }
    }
}
