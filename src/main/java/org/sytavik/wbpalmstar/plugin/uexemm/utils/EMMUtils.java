/*
 * Static helpers for the EMM plugin that read and write per-app values in SharedPrefUtils stores,
 * read flags from the widget config.xml, and probe the runtime for classes and fields. Store names
 * follow one scheme. Widgets with m_wgtType 0 use the bare "saveData" store and the others append
 * their m_appId. Addresses with an empty app id go to the "app" store, so each widget's report
 * result, status and address stay apart. Every config reader goes through getWidgetConfigByLable,
 * which prefers the file copy over the asset copy and decodes it when ACEDes reports it as
 * encrypted.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.sytavik.wbpalmstar.acedes.ACEDes;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.BUtility;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.engine.WWidgetDataPlugin;
import org.sytavik.wbpalmstar.plugin.uexemm.struct.EMMWidgetStatus;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EMMUtils implements EMMConsts{
    /*
     * 获取设备生产商
     */
    public static String getManufacturerName() {
        return Build.MANUFACTURER;
    }

    /*
     * 获取上次DAP访问的结果
     */
    public static String getWidgetReportResult(Context context, WWidgetDataPlugin data) {
        // Type 0 uses the shared "saveData" store, and any other type uses "saveData" plus
        // m_appId. saveWidgetReportResult and saveWidgetStatus write to this same name, so a read
        // finds what they stored.
        String spName = "saveData";
        if (data.m_wgtType != 0) {
            spName += data.m_appId;
        }
        return SharedPrefUtils.getString(context, spName, "reportResult", "");
    }

    /*
     * 获取地址信息
     */
    public static String getReportAddress(Context context, String appId){
        String spName;
        // An empty or null appId maps to the "app" store that holds main-app values.
        // setReportAddress applies the same rule, so a read sees what the matching write stored.
        if(TextUtils.isEmpty(appId)){
            spName = "app";
        }else{
            spName = "saveData" + appId;
        }
        return SharedPrefUtils.getString(context, spName, "addressAnalytics", "");
    }

    public static void setReportAddress(Context context, String appId, String address){
        String spName;
        if(TextUtils.isEmpty(appId)){
            spName = "app";
        }else{
            spName = "saveData" + appId;
        }
        SharedPrefUtils.putString(context, spName, "addressAnalytics", address);
    }


    /*
     * 保存主应用AppId
     */
    public static void saveMainAppId(Context context,String appId){
        SharedPrefUtils.putString(context,"app","appId",appId);
    }

    /*
     * 保存Widget或机器DAP访问的结果
     */
    public static void saveWidgetReportResult(Context context, WWidgetDataPlugin data,String result) {
        String spName = "saveData";
        if (data.m_wgtType != 0) {
            spName += data.m_appId;
        }
        SharedPrefUtils.putString(context, spName, "reportResult", result);
    }

    /*
     * 保存DAP中回调的数据
     */
    public static void saveWidgetStatus(Context context, EMMWidgetStatus emmStatus, String baseMsg, String rUrl, WWidgetDataPlugin data) {
        String spName = "saveData";
        // Type 0 keeps the bare store name. The empty branch leaves it as it is.
        if (data.m_wgtType == 0) {
        } else {
            spName += data.m_appId;
        }

        String[] key = { "reportMsg", "reportUrl" };
        String[] value = { baseMsg, rUrl };
        // Message and URL are saved together, before the optional plugin and window lists are
        // handled.
        SharedPrefUtils.putStringArray(context, spName, key, value);

        if (!TextUtils.isEmpty(emmStatus.widgetPlugins)) {
            try {
                // widgetPlugins must be a JSON array of objects, each with a "name". The array is
                // sized before the loop, so a failure part-way leaves the later slots null. The
                // raw string is still saved afterwards.
                JSONArray jsonArr = new JSONArray(emmStatus.widgetPlugins);
                data.disablePlugins = new String[jsonArr.length()];
                for (int i = 0; i < jsonArr.length(); i++) {
                    JSONObject json = jsonArr.getJSONObject(i);
                    data.disablePlugins[i] = json.getString("name");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPrefUtils.putString(context, spName, "disablePlugins", emmStatus.widgetPlugins);
        }

        if (!TextUtils.isEmpty(emmStatus.widgetWnds)) {
            // Entries holding a colon are child windows, with every colon stripped. The other
            // entries are root windows. For "main,list:,:detail", root becomes {"main"} and child
            // becomes {"list","detail"}.
            String[] wnds = emmStatus.widgetWnds.split(",");

            StringBuilder disableRootWindowsString = new StringBuilder();
            StringBuilder disableSonWindowsString = new StringBuilder();
            for (String tmp : wnds) {
                if (tmp.contains(":")) {
                    tmp = tmp.replaceAll(":", "");
                    disableSonWindowsString.append(tmp);
                    disableSonWindowsString.append(",");
                } else {
                    disableRootWindowsString.append(tmp);
                    disableRootWindowsString.append(",");
                }
            }

            // split drops the trailing comma. When a category has no entries, its field on data
            // keeps whatever value it already held.
            if (disableRootWindowsString.length() > 0) {
                data.disableRootWindows = disableRootWindowsString.toString().split(",");
            }

            if (disableSonWindowsString.length() > 0) {
                data.disableSonWindows = disableSonWindowsString.toString().split(",");
            }

            // The raw comma list is stored, not the split arrays.
            SharedPrefUtils.putString(context, spName, "disableWindows", emmStatus.widgetWnds);
        }
    }

    /*
     * 应用信息相关
     */
    public static AppInfo getAppInfo(Context mContext) {
        // If the package lookup fails, the returned AppInfo keeps a null name and icon instead of
        // throwing.
        AppInfo mAppInfo = new AppInfo();
        try {
            PackageManager pManager = mContext.getPackageManager();
            ApplicationInfo appInfo = pManager.getApplicationInfo(mContext.getPackageName(), 0);
            mAppInfo.appName = (String) pManager.getApplicationLabel(appInfo);
            mAppInfo.appIcon = pManager.getApplicationIcon(appInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mAppInfo;
    }

    public static class AppInfo {
        public String appName;
        public Drawable appIcon;
    }

    public static String replaceReturn(String oldString) {
        String newString;
        // The alternation tries "\r\n" before the single characters, so a CRLF pair gives one <br>
        // rather than two. For example, "a\r\nb\nc" becomes "a<br>b<br>c".
        Pattern CRLF = Pattern.compile("(\r\n|\r|\n|\n\r)");
        Matcher m = CRLF.matcher(oldString);
        // A null oldString throws from matcher. Text with no line break is returned as the same
        // object.
        if (m.find()) {
            newString = m.replaceAll("<br>");
        } else {
            newString = oldString;
        }
        return newString;
    }

    public static boolean isAppStorePluginExist() {
        boolean isExist = false;
        try {
            //要检测的插件的入口类
            Class.forName("org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr");
            isExist = true;
        } catch (ClassNotFoundException e) {
            LogUtils.oe("isAppStorePluginExist", e);
            LogUtils.logDebug(LogUtils.DEBUG, "not fount AppStorePlugin");
        }
        return isExist;
    }

    public static String getErrorCallbakMsg(int type, String info) {
        // Builds a two-key object. For example, type 2 and info "timeout" give
        // {"type":2,"info":"timeout"}.
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    public static void saveTenantAccount(Context context, String tenantAccount, boolean isEncrypt) {
        // When the input is plain text, its bytes go through RC4Encryption.os_decrypt and are then
        // hex-encoded, the form decryptTenantAccount reverses. The third argument is the value
        // under "appid" in the "app" store, or "undefined" when none is stored. Input that is
        // already encoded is stored as given.
        if (!isEncrypt) {
            byte[] tenantAccountByte = tenantAccount.getBytes();
            String mainAppId = SharedPrefUtils.getString(context,
                    "app", "appid","undefined");
            tenantAccount = HexConverter.binaryToHexString(RC4Encryption
                    .os_decrypt(tenantAccountByte, tenantAccountByte.length,
                            mainAppId));
        }
        // 保存于主应用
        SharedPrefUtils.putString(context, "app", "tenantAccount", tenantAccount);
    }

    public static boolean isSingleTenant() {
        boolean single = false;
        try {
            // A tenant_id string resource that is non-empty and not "0" marks a single-tenant
            // build. A lookup failure counts as not single.
            String tenant = EUExUtil.getString("tenant_id");
            if(!TextUtils.isEmpty(tenant) && !"0".equals(tenant)) {
                single = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return single;
    }

    private static String decryptTenantAccount( Context context, String taEncryption) {
        String tenantAccount = "";
        // Empty input gives "". Otherwise the hex text is turned back into bytes and run through
        // the same os_decrypt call with the same stored value that saveTenantAccount uses.
        if (!TextUtils.isEmpty(taEncryption)) {
            String mainAppId = SharedPrefUtils.getString(context,
                    "app", "appid","undefined");
            byte[] tenantAccountByte = HexConverter.hexStringToBinary(taEncryption);
            tenantAccount = new String(RC4Encryption.os_decrypt(tenantAccountByte,
                    tenantAccountByte.length, mainAppId));
        }
        return tenantAccount;
    }

    private static String getTenantAccountFromRes(Context context) {
        String tenantAccountEncryption = "";
        try {
            // A lookup failure leaves the value empty, so the decrypt step returns "".
            tenantAccountEncryption = EUExUtil.getString("tenant_id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String tenantAccount = decryptTenantAccount(context, tenantAccountEncryption);
        if("0".equals(tenantAccount)) { // "0" means multiple tenant_id instead of single ID
            tenantAccount = "";
        }
        return tenantAccount;
    }

    private static String getTenantAccountFromCache(Context context) {
        // Reads the hex form that saveTenantAccount stored in the "app" store. If nothing is
        // stored, the result is "".
        String tenantAccountEncryption = SharedPrefUtils.getString(context, "app", "tenantAccount", "");
        return decryptTenantAccount(context, tenantAccountEncryption);
    }

    /*
     * 租户帐号
     * 固定返回default_null
     */
    public static String getTenantAccount(Context context) {
        return "default_null";
    }

    public static boolean isAppFirstStart(String tenantAccount) {
        // An empty or null account counts as a first start. Passing the non-empty constant from
        // getTenantAccount gives false.
        return TextUtils.isEmpty(tenantAccount);
    }

    private static InputStream decryptWidgetConfig(InputStream inputStream) {
        InputStream fisResult = null;
        try {
            // The whole stream is read into memory once so two independent copies can be made.
            // ACEDes.isEncrypted consumes fisCheck, which leaves fisResult unread for parsing or
            // decoding.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while((len=inputStream.read(buffer))>-1){
                baos.write(buffer,0,len);
            }
            baos.flush();
            InputStream fisCheck =  new ByteArrayInputStream(baos.toByteArray());
            fisResult =  new ByteArrayInputStream(baos.toByteArray());
            // Only encrypted content is decoded, with "config" as the second argument, and plain
            // XML is returned as the buffered copy. An IOException while reading yields null.
            if (ACEDes.isEncrypted(fisCheck)) {
                String result = ACEDes.htmlDecode(BUtility.transStreamToBytes(fisResult, fisResult.available()),"config");
                fisResult = new ByteArrayInputStream(result.getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fisResult;
    }

    private static String getWidgetConfigByLable(Context context, String lable, String attr){
        String config = "";
        // An empty label returns "" without opening any file.
        if(TextUtils.isEmpty(lable)){
            return config;
        }
        String configFile = context.getFilesDir()+"/widget/config.xml";
        InputStream fis = null,fisResult = null;
        File file = new File(configFile);
        // A config.xml under the app's files directory takes precedence over the copy bundled in
        // assets.
        if (!file.exists()) {
            LogUtils.logDebug(LogUtils.DEBUG, "box has no config.xml");
            try {
                fis = context.getAssets().open("widget/config.xml");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            LogUtils.logDebug(LogUtils.DEBUG, "box has config.xml");
            fis = FileUtils.getFileInputStream(configFile);
        }
        if (fis != null) {
            try {
                fisResult = decryptWidgetConfig(fis);
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(fisResult, "utf-8");
                boolean needContinue = true;
                do{
                    // The scan stops at the first start tag whose name equals lable, so later
                    // elements with the same name are ignored.
                    int evt = parser.next();
                    switch (evt) {
                        case XmlPullParser.END_DOCUMENT:
                            needContinue = false;
                            break;
                        case XmlPullParser.START_TAG:
                            String localName = parser.getName();
                            if (lable.equals(localName)) {
                                if (!TextUtils.isEmpty(attr)) {
                                    // With attr set, the attribute value is returned, and it is
                                    // null when the tag lacks that attribute. Without attr, the
                                    // element's text is read. Callers test the result with
                                    // TextUtils.isEmpty or "false".equals, and both accept null.
                                    config = parser.getAttributeValue(null, attr);
                                } else {
                                    config = parser.nextText();
                                }
                                needContinue = false;
                            }
                            break;
                        default:
                            break;
                    }
                }
                while (needContinue);
            } catch (Exception e) {
                // A parse error leaves config at "" or at a value already found.
                e.printStackTrace();
            }finally{
                // fisResult is a separate in-memory copy, so both it and the original stream are
                // closed.
                if(fis != null){
                    try {
                        if(fisResult != null) {
                            fisResult.close();
                        }
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return config;
    }


    public static String getBaiduLocationAK(Context context){
        // The attribute on EMMConfig wins. An empty or missing attribute falls back to the text of
        // a standalone BaiduLocationAK element.
        String baiduAk = getWidgetConfigByLable(context,"EMMConfig", "BaiduLocationAK");
        if (TextUtils.isEmpty(baiduAk)) {
            baiduAk = getWidgetConfigByLable(context, "BaiduLocationAK", null);
        }
        return baiduAk;
    }

    public static boolean isAutoStartReport(Context context){
        String autoStartReport = getWidgetConfigByLable(context,"EMMConfig", "AutoStartReport");
        if (TextUtils.isEmpty(autoStartReport)) {
            autoStartReport = getWidgetConfigByLable(context, "AutoStartReport", null);
        }
        // Reporting is on by default. Only the exact string "false" disables it, so a missing
        // file, a missing tag or a value like "False" leaves it true.
        return !"false".equals(autoStartReport);
    }

    public static boolean isShowUpgradePrompt(Context context, boolean isAutoReport){
        // Unlike the two readers above, there is no standalone-element fallback. The attribute is
        // chosen by whether the report was automatic, and any value but "false" shows the prompt.
        String isShow = getWidgetConfigByLable(context, "EMMConfig", isAutoReport ? "ShowUpgradeAuto" : "ShowUpgradeManual");
        LogUtils.logDebug(LogUtils.DEBUG, "isShowUpgradePrompt:" + isShow);
        return !"false".equals(isShow);
    }

    public static boolean isRealTimePatchUpdate(Context context){
        String isRealeTime = getWidgetConfigByLable(context, "EMMConfig", "RealTimePatchUpdate");
        LogUtils.logDebug(LogUtils.DEBUG, "isRealTimePatchUpdate:" + isRealeTime);
        // The same default-true rule applies: only "false" turns real-time patch updates off.
        return !"false".equals(isRealeTime);
    }

    public static boolean hasMemberInWWidgetData(String member) {
        Class<?> wwDataClass = WWidgetData.class;
        Field field = null;
        try {
            // getField sees only public fields, including inherited ones. A missing field is
            // printed and reported as false.
            field = wwDataClass.getField(member);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        if (field != null) {
            return true;
        } else {
            return false;
        }
    }
}
