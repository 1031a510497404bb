/*
 * Carries the outcome of a widget status check: an integer code and a text payload behind
 * accessors, plus public string fields about the app's state, update and strategy that callers
 * read and write directly. The two-argument constructor sets only the strategy and version, the
 * long one copies every argument, and the empty one keeps the field defaults.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;

public class EMMWidgetStatus implements EMMConsts {
    /**
     * Starts at -1 and stays there until setRet is called.
     */
    private int ret = -1;
    /**
     * Empty rather than null by default; setData stores whatever text it gets, which its parameter
     * names an error message.
     */
    private String data = "";
    /**
     * 状态标识
     */
    public String status;
    public String info;
    /**
     * Defaults to "1". The long constructor overwrites it, even with null, while the other two
     * constructors keep it.
     */
    public String pushMes = "1";
    public boolean enableScreenShot = true;
    public String widgetStatus;
    public String reportMethod;
    public String mySpaceStatus;// 退出工作区
    public String mySpaceMoreApp;
    public String widgetAdStatus;
    public String appParam;
    public String eraseData;
    public String newAppUrl;
    //应用类型
    public String pkgType;
    public String authType;
    public String widgetPlugins;
    public String widgetWnds;
    public String needConfirm;
    public String forceUpdate;
    public String auditType;
    public String updateHints;
    public String closeHints;
    public String strategyId;
    public String newVersion;

    /*用于灰度发布释放版本时传递strategyId和newVersion。*/
    public EMMWidgetStatus(String strategyId, String newVersion) {
        this.strategyId = strategyId;
        this.newVersion = newVersion;
    }

    public EMMWidgetStatus(String status, String info, String pushMes, String widgetStatus, String reportMethod, String mySpaceStatus,
                           String mySpaceMoreApp, String widgetAdStatus, String appParam, String eraseData, String newAppUrl, String pkgType,
                           String authType, String widgetPlugins, String widgetWnds, String needConfirm, String forceUpdate, String auditType,
                           String updateHints, String closeHints, String strategyId, String newVersion, boolean screenIsOk) {
        this.status = status;
        this.info = info;
        this.pushMes = pushMes;
        this.widgetStatus = widgetStatus;
        this.reportMethod = reportMethod;
        this.mySpaceStatus = mySpaceStatus;
        this.mySpaceMoreApp = mySpaceMoreApp;
        this.widgetAdStatus = widgetAdStatus;
        this.appParam = appParam;
        this.eraseData = eraseData;
        this.newAppUrl = newAppUrl;
        this.pkgType = pkgType;
        this.authType = authType;
        this.widgetPlugins = widgetPlugins;
        this.widgetWnds = widgetWnds;
        this.needConfirm = needConfirm;
        this.forceUpdate = forceUpdate;
        this.auditType = auditType;
        this.updateHints = updateHints;
        this.closeHints = closeHints;
        this.strategyId = strategyId;
        this.newVersion = newVersion;
        // The final boolean argument lands in enableScreenShot, replacing its true default.
        this.enableScreenShot = screenIsOk;
    }

    public EMMWidgetStatus() {
    }

    public int getRet() {
        return ret;
    }

    public String getData() {
        return data;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setData(String errorMsg) {
        data = errorMsg;
    }

}
