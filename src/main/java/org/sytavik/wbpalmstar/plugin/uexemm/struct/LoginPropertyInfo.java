/*
 * Single-flag holder whose primitive boolean starts false until setIsGetOfflineData changes it.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

public class LoginPropertyInfo {
    //是否拉取沙盒数据,false-不拉取,true-拉取
    private boolean isGetOfflineData;

    public boolean isGetOfflineData() {
        return isGetOfflineData;
    }

    public void setIsGetOfflineData(boolean getOfflineData) {
        isGetOfflineData = getOfflineData;
    }
}
