/*
 * Holds one shared agent that drives the EMM plugin's startup checks and its server requests.
 * initWithAppKey must run first: it stores the root widget, decrypts a hex string resource into
 * switches held in AppStatusInfo, may verify the app signature, and configures the certificate
 * used by EMMHttpClient. The request methods then turn a JSON string into name-value pairs and
 * start an EMMThread. Each thread gets the handler, the widget data and an integer operation code.
 * Every started thread overwrites the static sEmmThread field, so clear() stops only the latest
 * one. finishWidget hands a result back to the EUExEMM instance through reflection.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.sytavik.wbpalmstar.plugin.uexemm.EUExEMM;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.SignatureUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.http.EMMHttpClient;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppCanCertInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.AppStatusInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.DomainInfo;
import org.sytavik.wbpalmstar.plugin.uexemm.upgradeapp.GrayRelease;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMDataParser;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMTokenUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.HexConverter;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.IPLocation;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SafetyVerify;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

/**
 * EMM Manager
 *
 */
public class EMMAgent implements EMMConsts{
    /**
     * Assigned by initWithAppKey, which also writes the app key into it; widgetStartup passes this
     * field, not its own argument, to the gray release check, so it is null there if
     * initialization never ran.
     */
    public static WWidgetDataPlugin s_rootWgt;// EMM app,rootWgt
    /**
     * Only the most recently started request thread; each request method overwrites it, so earlier
     * threads are no longer reachable from clear().
     */
    private static EMMThread sEmmThread = null;
    private static EMMAgent sAgent = null;
    private EUExEMM mEMM;
    private static boolean isGetIpLocation= false;

    private Context mContext;
    /**
     * Created on the first call; every later call returns the same object, so mEMM and mContext
     * are shared by all callers.
     */
    public static EMMAgent getInstance() {
        if (sAgent == null) {
            sAgent = new EMMAgent();
        }
        return sAgent;
    }

    /**
     * Only the first EUExEMM passed in is kept; later calls leave the stored instance unchanged.
     */
    public void setEUExEMMInstance(EUExEMM emm){
        if(mEMM == null){
            mEMM = emm;
        }
    }

    public EUExEMM getEUExEMMInstance(){
        return mEMM;
    }

    /**
     * Decrypt the app status string and apply its switches
     *
     * @param appId appId
     */
    private static void checkAppStatus(Context context , String appId) {

        //get the status of the app(true means the status is on, false means the status is off)
        try {

            // The resource holds hex text; it is turned into bytes and RC4-decrypted with the app
            // id as key, giving comma-separated flags at fixed positions.
            String appstatus = EUExUtil.getString("appstatus");
            LogUtils.logDebug(true, "appstatusStr: " + appstatus);
            byte[] appstatusToByte = HexConverter.hexStringToBinary(appstatus);
            //decrypt app status for string
            String appstatusDecrypt = new String(RC4Encryption.os_decrypt(appstatusToByte,
                    appstatusToByte.length, appId));
            LogUtils.logDebugO(true, "appstatusDecrypt: " + appstatusDecrypt);
            //split into array
            String[] appstatuss = appstatusDecrypt.split(",");

            // Position 0 is a master switch. Positions 1 to 5 and 12 can only turn a switch off
            // ("0"), while 6 to 11 and 13 to 16 can only turn one on ("1"). Any other value leaves
            // the AppStatusInfo default untouched. Example: "1,1,0,1,1,1,0,..." turns only the app
            // update switch off.
            if (appstatuss == null || appstatuss.length == 0) {
                return;
            }

            //0 means the start is closed
            if ("0".equals(appstatuss[0])) {
                // With the master switch off, no other position is read, so fields 1 to 16 keep
                // their defaults.
                AppStatusInfo.setStartReport(false);
            } else {
                //0 means widget switch off
                if ("0".equals(appstatuss[1])) {
                    AppStatusInfo.setWidgetStatus(false);
                }

                //0 means app update switch off
                if ("0".equals(appstatuss[2])) {
                    AppStatusInfo.setAppUpdate(false);
                }

                //0 indicates the parameter acquisition switch is off
                if ("0".equals(appstatuss[3])) {
                    AppStatusInfo.setWidgetParam(false);
                }

                //0 said the message push switch off
                if ("0".equals(appstatuss[4])) {
                    AppStatusInfo.setWidgetPush(false);
                }

                //0 indicates the analysis of statistical data reporting switch is off
                if ("0".equals(appstatuss[5])) {
                    AppStatusInfo.setWidgetAnalytics(false);
                }

                //1 represents the authentication
                if ("1".equals(appstatuss[6])) {
                    AppStatusInfo.setAuthMam(true);
                }

                //1 means open root to start the judgment switch
                if ("1".equals(appstatuss[7])) {
                    AppStatusInfo.setCheckRoot(true);
                }

                //1 means the certificate switch is on
                if ("1".equals(appstatuss[8])) {
                    AppStatusInfo.setCertificate(true);
                }

                //1 means to open the hot update switch
                if ("1".equals(appstatuss[9])) {
                    AppStatusInfo.setPatchUpdate(true);
                }

                //mdm服务状态
                if("1".equals(appstatuss[10])){
                    AppStatusInfo.setMdmStatus(true);
                }

                //mcm服务状态
                if("1".equals(appstatuss[11])){
                    AppStatusInfo.setMcmStatus(true);
                }

                //0 means forced connection is off
                if ("0".equals(appstatuss[12])) {
                    LogUtils.logDebug(true, "isForceConnected: false");
                    AppStatusInfo.setForceConnected(false);
                }

                // 1强制校验app的签名开关是否开启
                if ("1".equals(appstatuss[13])) {
                    AppStatusInfo.setCheckAppSign(true);
                }

                // 1检测前台服务列表开关是否开启
                if ("1".equals(appstatuss[14])) {
                    AppStatusInfo.setCheckService(true);
                }

                // 1 离线登录开关开启
                if ("1".equals(appstatuss[15])) {
                    AppStatusInfo.setOfflineLogin(true);
                }

                // 1 涉密数据保存在涉密网盘
                if ("1".equals(appstatuss[16])) {
                    AppStatusInfo.setSaveDataToBox(true);
                }
            }
        } catch (Exception e) {
            // Bad hex, a failed decrypt, or fewer than 17 fields (index out of bounds) end here.
            // Switches applied before the failing index stay set.
            LogUtils.oe("checkAppStatus", e);
        }
    }

    /**
     * GetLoginProperty
     *
     * @param wData   WWidgetData
     * @param handler RequestResultHandler
     */
    public void getLoginProperty(WWidgetDataPlugin wData, EUExEMM.EMMHandler handler,Context context) {
        // Operation codes used by this class: 0 startup, 1 login property, 2 regist, 3 login, 4
        // SSO login, 5 bind, 6 validate code, 7 bound other info, 8 validate bind code, 9 logout,
        // 10 verification image, 11 change password, 12 cert query, 13 release relation.
        sEmmThread = EMMThread.getGetDataThread(context,handler, wData, 1);
        sEmmThread.start();
    }

    /**
     * Regist
     *
     * @param registInfo     Regist
     * @param wData       WWidgetData
     * @param handler     RequestResultHandler
     */
    public void regist(String registInfo, WWidgetDataPlugin wData, EUExEMM.EMMHandler handler,Context context) {
        // The registration JSON becomes form pairs, which are posted with operation code 2.
        List<NameValuePair> nameValuePairs = EMMDataParser
                .parseJson2NameValuePairs(registInfo);
        sEmmThread = EMMThread.getPostNameValuePairsThread(context,handler,wData,2, nameValuePairs);
        sEmmThread.start();
    }

    public void queryUserCertFile(WWidgetDataPlugin wData, EUExEMM.EMMHandler handler, Context context,AppCanCertInfo mCertInfo){
        // Code 12 uses the certificate-specific thread factory, which receives the caller's
        // AppCanCertInfo.
        sEmmThread = EMMThread.getGetCertDataThread(context,handler,wData,12, mCertInfo);
        sEmmThread.start();
    }

    /**
     * Check whether the app signature matches the configured one
     * @param context
     * @return true if the signature is valid
     */
    private boolean checkAppSign(Context context) {
        // Starts false, so a missing resource counts as a failed check and also shows the exit
        // dialog.
        boolean isAppSignvalidity = false;

        //为hex格式
        String sign = EUExUtil.getString("app_sign");
        LogUtils.logDebugO(true, "sign: " + sign);
        if (sign != null) {
            // Same scheme as the status string, but the RC4 key here is the package name rather
            // than the app id.
            byte[] appSign = HexConverter.hexStringToBinary(sign);
            String decryptSign = new String(RC4Encryption.os_decrypt(appSign,
                    appSign.length, context.getPackageName()));
            LogUtils.logDebugO(true, "de sign: " + decryptSign);
            String curAppSign = SignatureUtils.getCurrentAppIdentifier(context);
            LogUtils.logDebugO(true, "cur sign: " + curAppSign);

            // Valid only when both strings are non-null and exactly equal to the identifier
            // SignatureUtils computes for the running app.
            if (curAppSign != null && decryptSign!= null
                    && curAppSign.equals(decryptSign)) {
                isAppSignvalidity = true;
            }
        }

        // The dialog is posted rather than shown directly, so the caller gets false at once and
        // stops initialization.
        if (!isAppSignvalidity) {
            signatureError(context);
        }

        return isAppSignvalidity;
    }

    /**
     * Init EMM with Appkey
     *
     * @param inAppKey EMM Appkey
     */
    public void initWithAppKey(String inAppKey, WWidgetDataPlugin wData, Context context) {

        // Replaces any earlier root widget; the app key is written into the caller's own
        // WWidgetDataPlugin object.
        s_rootWgt = wData;
        s_rootWgt.m_appkey = inAppKey;
        LogUtils.logDebugO(true, wData.m_appId + " " + wData.m_appkey);
        // Prepare configuration of EMM
        SharedPrefUtils.putString(context,"app","appid",s_rootWgt.m_appId);
        checkAppStatus(context,wData.m_appId);  // check the app status
        // With startup reporting off, the signature check, the certificate setup and saving the
        // main app id are all skipped.
        if (!AppStatusInfo.getStartReport()) {
            LogUtils.i("EMM", "EMM off");
            return;
        }

        if(AppStatusInfo.isCheckAppSign()) {
            // A failed signature returns before the certificate is configured, and the dialog then
            // ends the process.
            if(!checkAppSign(context)){
                return;
            }
        }

        if (AppStatusInfo.isCertificate()) {
            // The certificate path depends on the hot update switch; the password comes from
            // EUExUtil for the root app id.
            String filePath = SafetyVerify.getCertificatepath(context, AppStatusInfo.isPatchUpdate());
            // init cert  client
            EMMHttpClient.setCertificate(AppStatusInfo.isCertificate(),
                    EUExUtil.getCertificatePsw(context,s_rootWgt.m_appId),
                    filePath,context);
        } else {
            // Without the certificate switch, the client is still told explicitly that there is no
            // certificate, with null password, path and context.
            EMMHttpClient.setCertificate(AppStatusInfo.isCertificate(), null,
                    null , null);
        }
        EMMUtils.saveMainAppId(context,s_rootWgt.m_appId);

        if (!AppStatusInfo.getStartReport()) {
            LogUtils.i("EMM", "EMM off");
            return;
        }
    }

    /**
     * Widget Start Up
     *
     * @param context context
     * @param handler RequestResultHandler
     * @param wData   WWidgetData
     * @param isAutoReport boolean
     */
    public void widgetStartup(final Context context, EUExEMM.EMMHandler handler,
                              final WWidgetDataPlugin wData, boolean isAutoReport) {
        mContext = context;
        // The context is cast to Activity, so any other Context type throws ClassCastException
        // here. The IP location lookup runs on the UI thread.
        if(!isGetIpLocation){
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IPLocation.getIPLocation(context,wData.m_appId);
                }
            });
        }
        // Startup uses operation code 0 and passes isAutoReport through to the thread.
        sEmmThread = EMMThread.widgetStartupThread(context, handler, wData,
                0, isAutoReport);
        sEmmThread.start();

        //检查灰度发布
        GrayRelease.checkGrayReleaseNewVersion(context,s_rootWgt);
    }

    /**
     * signature error dialog
     *
     * @param context context
     */
    private final void signatureError(final Context context) {

        //main thread hadler
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                AlertDialog.Builder dia = new AlertDialog.Builder(context);
                dia.setTitle(EUExUtil.getString("plugin_uexemm_warning_title"));
                dia.setMessage(EUExUtil.getString("plugin_uexemm_app_sign_error_msg"));
                // The dialog cannot be dismissed; its only button kills the app's own process.
                dia.setCancelable(false);
                dia.setPositiveButton(EUExUtil.getString("plugin_uexemm_exit_app"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

                dia.create();
                dia.show();
            }
        });
    }

    /**
     * User Login onLine by username and password
     *
     * @param loginInfo  loginInfo
     * @param wData      WWidgetData
     * @param handler    RequestResultHandler
     * @param certInfo cert
     */
    public void login(String loginInfo, WWidgetDataPlugin wData,
                      EUExEMM.EMMHandler handler, Context context, AppCanCertInfo certInfo) {
        List<NameValuePair> nameValuePairs = EMMDataParser
                .parseJson2NameValuePairs(loginInfo);
        //login in with cert
        sEmmThread = EMMThread.getPostNameValuePairsWithCertThread(context,handler,wData,3,nameValuePairs, certInfo);
        sEmmThread.start();
    }

    /* change password */
    public void changePassword(String changePasswordInfo, WWidgetDataPlugin wData,
                               EUExEMM.EMMHandler handler, Context context) {

        List<NameValuePair> nameValuePairs = EMMDataParser.parseJson2NameValuePairs(changePasswordInfo);
        // Password changes post with operation code 11 and no certificate info.
        sEmmThread = EMMThread.getPostNameValuePairsThread(context,handler,wData,11 ,nameValuePairs);
        sEmmThread.start();
    }

    /**
     * User Login onLine by systemSignIn
     *
     * @param ssoLoginInfo  ssoLoginInfo
     * @param wData      WWidgetData
     * @param handler    RequestResultHandler
     */
    public void ssoLogin(String ssoLoginInfo, WWidgetDataPlugin wData,
                      EUExEMM.EMMHandler handler, Context context) {
        List<NameValuePair> nameValuePairs = EMMDataParser
                .parseJson2NameValuePairs(ssoLoginInfo);
        // SSO login posts with code 4; the other posting methods below differ only in their codes.
        sEmmThread = EMMThread.getPostNameValuePairsThread(context,handler,wData,4,nameValuePairs);
        sEmmThread.start();
    }

    /**
     * Bind user relation
     * @param bindInfo
     * @param wData
     * @param handler
     * @param context
     */
    public void bindUserRelation(String bindInfo, WWidgetDataPlugin wData, EUExEMM.EMMHandler handler, Context context) {
        List<NameValuePair> nameValuePairs = EMMDataParser
                .parseJson2NameValuePairs(bindInfo);
        sEmmThread = EMMThread.getPostNameValuePairsThread(context,handler,wData,5, nameValuePairs);
        sEmmThread.start();
    }


    /**
     * Release user relation
     * @param releaseInfo
     * @param wData
     * @param handler
     * @param context
     */
    public void releaseUserRelation(String releaseInfo, WWidgetDataPlugin wData, EUExEMM.EMMHandler handler, Context context) {
        List<NameValuePair> nameValuePairs = EMMDataParser
                .parseJson2NameValuePairs(releaseInfo);
        sEmmThread = EMMThread.getPostNameValuePairsThread(context,handler,wData,13, nameValuePairs);
        sEmmThread.start();
    }


    /**
     * 验证码
     *
     * @param validateInfo
     * @param wData
     * @param handler
     * @param context
     */
    public void validateCode(String validateInfo, WWidgetDataPlugin wData, EUExEMM.EMMHandler handler, Context context) {
        List<NameValuePair> nameValuePairs = EMMDataParser
                .parseJson2NameValuePairs(validateInfo);
        sEmmThread = EMMThread.getPostNameValuePairsThread(context,handler,wData,6, nameValuePairs);
        sEmmThread.start();
    }


    /**
     * 验证码
     *
     * @param bindValidateInfo
     * @param wData
     * @param handler
     * @param context
     */
    public void validateBindCode(String bindValidateInfo, WWidgetDataPlugin wData, EUExEMM.EMMHandler handler, Context context) {
        List<NameValuePair> nameValuePairs = EMMDataParser
                .parseJson2NameValuePairs(bindValidateInfo);
        sEmmThread = EMMThread.getPostNameValuePairsThread(context,handler,wData,8, nameValuePairs);
        sEmmThread.start();
    }

    /**
     * 认证第三方帐号信息
     * @param otherInfo
     * @param wData
     * @param handler
     * @param context
     */
    public void boundOtherInfo(String otherInfo, WWidgetDataPlugin wData, EUExEMM.EMMHandler handler, Context context) {
        List<NameValuePair> nameValuePairs = EMMDataParser
                .parseJson2NameValuePairs(otherInfo);
        sEmmThread = EMMThread.getPostNameValuePairsThread(context,handler,wData,7, nameValuePairs);
        sEmmThread.start();
    }

    /**
     * logout
     *
     * @param logoutInfo logout info, may be null
     * @param wData      WWidgetData
     * @param handler    RequestResultHandler
     */
    public void logout(String logoutInfo, WWidgetDataPlugin wData, EUExEMM.EMMHandler handler,
                       Context context) {
        // With null logoutInfo, the request carries a single accessToken pair that EMMTokenUtils
        // looks up for this widget.
        List<NameValuePair> nameValuePairs = null;
        try {
            if (logoutInfo != null) {
                nameValuePairs = EMMDataParser.parseJson2NameValuePairs(logoutInfo);
            } else {
                nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("accessToken",
                        EMMTokenUtils.getAccessTokenByAppId(null, wData, context)));
            }
        } catch (Exception e) {
            // The request below is still started even after a failure. The pairs may then be null
            // (parse failure) or empty (token lookup failure).
            e.printStackTrace();
        }
        sEmmThread = EMMThread.getPostNameValuePairsThread(context,handler,wData,9, nameValuePairs);
        sEmmThread.start();
    }

    /**
     * Get Verification Image
     *
     * @param wData      WWidgetData
     * @param handler    RequestResultHandler
     */
    public void getVerificationImage(WWidgetDataPlugin wData,EUExEMM.EMMHandler handler,Context context) {
        // No parameters are sent; code 10 is posted with a null list.
        List<NameValuePair> nameValuePairs = null;
        sEmmThread = EMMThread.getPostNameValuePairsThread(context,handler,wData, 10, nameValuePairs);
        sEmmThread.start();
    }

    /**
     * get domain Id from domain name
     *
     * @param domainName domain name
     * @param domainInfoList list of domain info
     * @return domain id
     */
    public String getDomainIdFromDomainName(String domainName,List<DomainInfo> domainInfoList) {
        // Linear scan that returns the id of the first entry whose name equals domainName. It
        // returns null for a null list, an empty name, or no match.
        String domainId = null;
        if(domainInfoList != null) {
            for (int i = 0; i < domainInfoList.size(); i++) {
                DomainInfo domainInfo = domainInfoList.get(i);
                if (!TextUtils.isEmpty(domainName)
                        && domainName.equals(domainInfo.getDomainName())) {
                    domainId = domainInfo.getDomainId();
                    break;
                }
            }
        }
        return domainId;
    }
    /**
     *  clear resource
     */
    public void clear() {
        if (sEmmThread != null) {
            try {
                // finish() is called before interrupt(), and the field is cleared so a second
                // clear() does nothing.
                sEmmThread.finish();
                sEmmThread.interrupt();
                sEmmThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void finishWidget(String inResultInfo, String appId) {

        try {
            LogUtils.i("EMM","finishWidget "+ appId);
            // First tries the three-argument finishWidget(String, String, boolean) with false. A
            // missing method, an exception thrown inside it, or a null mEMM all fall through to
            // the catch.
            Method finishWidgetMethod = mEMM.getClass().getMethod("finishWidget", String.class, String.class, boolean.class);
            finishWidgetMethod.invoke(mEMM, inResultInfo, appId, false);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.logDebugO(true, "finishWidget Exception: "
                    + e.getClass().getName() + " " + e.getMessage());

            // fall back to the two-argument variant
            try {
                // If this variant also fails, the error is only logged and the caller gets no sign
                // of the failure.
                Method finishWidgetMethod = mEMM.getClass().getMethod("finishWidget", String.class, String.class);
                finishWidgetMethod.invoke(mEMM, inResultInfo, appId);
                return;
            } catch (Exception e1) {
                e1.printStackTrace();
                LogUtils.logDebugO(true, "finishWidget Exception: "
                        + e1.getClass().getName() + " " + e1.getMessage());
            }
        }

    }

}
