/*
 * Mutable holder for certificate login settings: a certificate path, its password, a user name, a
 * check code, a CA address and a CA-authentication switch. Each value has a plain getter and
 * setter that store it unchecked.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

public class AppCanCertInfo {

    /**
     * Reached through setCertPath and getCertPath.
     */
    private String path;
    private String certPwd;
    private String userName;
    private String checkCode;
    private String caUrl;//ca证书地址
    /**
     * Defaults to false, so CA authentication stays off unless setIsCaAuth(true) is called.
     */
    private boolean isCaAuth=false;//是否进行CA认证

    public void setIsCaAuth(boolean isCaAuth) {
        this.isCaAuth = isCaAuth;
    }

    public boolean getIsCaAuth(){
        return isCaAuth;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setCertPwd(String pwd) {
        certPwd = pwd;
    }

    public String getCertPwd() {
        return certPwd;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public void setCertPath(String certPath){
        path = certPath;
    }

    public String getCertPath(){
        return path;
    }

    public void setCaUrl(String caUrl) {
        this.caUrl = caUrl;
    }

    public String getCaUrl() {
        return caUrl;
    }
}
