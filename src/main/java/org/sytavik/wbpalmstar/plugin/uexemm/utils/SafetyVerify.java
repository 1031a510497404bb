package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;

public class SafetyVerify implements EMMConsts {

    /**
     * Where the assets' files are read from instead of the file system.
     */
    public static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * Taken relative to the app's files folder or to the assets, depending on isPatchUpdate.
     */
    private static final String CERTIFICATE_FILE = "widget/wgtRes/clientCertificate.p12";

    /**
     * The start-up report's body: the widget, the device and where it is.
     */
    public static String getStartAuthorizeMsgEx(Context context, WWidgetDataPlugin wData) {
        JSONObject json = new JSONObject();
        try {
            // Fields put before a failure stay, and the partly filled object is still returned.
            json.put("appId", wData.m_appId);
            json.put("version", wData.m_ver);
            json.put("widgetType", wData.m_wgtType);
            json.put("platform", "android");
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("model", Build.MODEL);
            json.put("manufacturer", EMMUtils.getManufacturerName());
            json.put("deviceToken", EMMTokenUtils.getDeviceToken(context, "app"));
            json.put("tenantAccount", EMMUtils.getTenantAccount(context));
            json.put("netType", NetworkUtils.getNetName(context));
            json.put("address", EMMUtils.getReportAddress(context, wData.m_appId));
            json.put("time", SystemTime.getNowTime());
        } catch (Exception e) {
            LogUtils.oe("getStartAuthorizeMsgEx", e);
        }
        return json.toString();
    }

    /**
     * The app's proof for a request: MD5 of "appId:appKey:timeMillis", then ";" and the time.
     */
    public static String getAppVerifyCode(WWidgetDataPlugin wData, String timeMillis) {
        // For example, appId "a", key "k" and time "1000" hash "a:k:1000" and end with ";1000", so
        // the time travels with the hash.
        return MD5Encryption.getMD5Code(wData.m_appId + ":" + wData.m_appkey + ":" + timeMillis) + ";" + timeMillis;
    }

    /**
     * The client certificate of the widget: in its unpacked folder when patches are installed
     * there, else in the assets.
     */
    public static String getCertificatepath(Context context, boolean isPatchUpdate) {
        if (isPatchUpdate) {
            // The files folder plus CERTIFICATE_FILE, which lies inside the "widget" folder that
            // WidgetPatchUpgradeMgr unpacks into.
            return context.getFilesDir().getAbsolutePath() + "/" + CERTIFICATE_FILE;
        }
        return ASSET_PREFIX + CERTIFICATE_FILE;
    }
}
