/*
 * Keeps process-wide status switches as static fields, so every caller shares one copy and no
 * instance is needed. Each flag has a static getter and setter that read or overwrite it. Only
 * setCheckService does more: it also forwards its value to Http.setCheckTrustCert. The report,
 * status, update, param, push and analytics switches and isForceConnected start true, and the rest
 * start false; until a setter runs, those defaults are what readers see.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

import org.sytavik.wbpalmstar.plugin.uexemm.http.Http;

public class AppStatusInfo {
    //为true则开启EMM 服务的定时任务。
    private static boolean startReport = true;
    //widget_status： 该参数来判断应用是否被停用
    private static boolean widgetStatus = true;
    //enableupdate： 该参数代表应用是否需要更新
    private static boolean appUpdate = true;
    // widget_param: 该参数代表应用是否需要重新获取信息
    private static boolean widgetParam = true;
    // widget_push: 该参数代表向您返回消息的开关
    private static boolean widgetPush = true;
    // 是否统计用户访问信息
    private static boolean widgetAnalytics = true;
    // MAM 认证标志
    private static boolean isAuthMam = false;
    //是否需要检查ROOT
    private static boolean checkRoot = false;
    //自签后台是否需要发布证书信息
    private static boolean isCertificate = false;
    // 是否为Patch模式
    private static boolean isPatchUpdate = false;
    // 组件增加标志位
    private static boolean mdmStatus = false;
    private static boolean mcmStatus = false;
    /**
     * From here down, this is the only flag that starts true.
     */
    private static boolean isForceConnected = true;
    //是否校验签名
    private static boolean isCheckAppSign = false;
    //是否校验服务器证书
    private static boolean isCheckService = false;
    //是否离线登录
    private static boolean isOfflineLogin = false;
    //分享数据到外部存储
    private static boolean saveDataToBox = false;

    /**
     * Getters have no side effects. The names mix get- and is- prefixes, but each one returns the
     * field of the matching name.
     */
    public static boolean getStartReport() {
        return startReport;
    }

    public static boolean getWidgetStatus() {
        return widgetStatus;
    }

    public static boolean getAppUpdate() {
        return appUpdate;
    }

    public static boolean getWidgetParam() {
        return widgetParam;
    }

    public static boolean getWidgetPush() {
        return widgetPush;
    }

    public static boolean getWidgetAnalytics() {
        return widgetAnalytics;
    }

    public static boolean getCheckRoot() {
        return checkRoot;
    }

    public static boolean isCertificate() {
        return isCertificate;
    }

    public static boolean isPatchUpdate() {
        return isPatchUpdate;
    }

    public static boolean getMdmStatus() { return mdmStatus; }

    public static boolean getMcmStatus() { return mcmStatus; }

    public static boolean isForceConnected() {
        return isForceConnected;
    }

    public static boolean isCheckAppSign() {
        return isCheckAppSign;
    }

    public static boolean isCheckService() {
        return isCheckService;
    }

    public static boolean isOfflineLogin() {
        return isOfflineLogin;
    }

    public static boolean isSaveDataToBox() {
        return saveDataToBox;
    }

    /**
     * Setters overwrite unconditionally, so calling one again with the same value changes nothing,
     * except that setCheckService calls Http again.
     */
    public static void setStartReport(boolean b) {
        startReport = b;
    }

    public static void setWidgetStatus(boolean b) {
        widgetStatus = b;
    }

    public static void setAppUpdate(boolean b) {
        appUpdate = b;
    }

    public static void setWidgetParam(boolean b) {
        widgetParam = b;
    }

    public static void setWidgetPush(boolean b) {
        widgetPush = b;
    }

    public static void setWidgetAnalytics(boolean b) {
        widgetAnalytics = b;
    }

    public static void setAuthMam(boolean mam) {
        isAuthMam = mam;
    }

    public static void setCheckRoot(boolean b) {
        checkRoot = b;
    }

    public static void setCertificate(boolean b) {
        isCertificate = b;
    }

    public static void setPatchUpdate(boolean b) {
        isPatchUpdate = b;
    }

    public static void setMdmStatus(boolean b) { mdmStatus = b; }

    public static void setMcmStatus(boolean b) { mcmStatus = b; }

    public static void setForceConnected(boolean b) {
        isForceConnected = b;
    }

    public static void setCheckAppSign(boolean b) {
        isCheckAppSign = b;
    }

    public static void setCheckService(boolean b) {
        isCheckService = b;
        // Keeps the field and Http in step: writing isCheckService directly would leave the value
        // given to Http.setCheckTrustCert unchanged.
        Http.setCheckTrustCert(b);
    }

    public static void setOfflineLogin(boolean b) {
        isOfflineLogin = b;
    }

    public static void setSaveDataToBox(boolean b) {
        saveDataToBox = b;
    }

}
