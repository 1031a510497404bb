package org.sytavik.wbpalmstar.plugin.uexemm.struct;

/**
 * Holds only the user name; the setter parameter carries the name, despite what the parameter is
 * called.
 */
public class LoginInfo {
    private String userName;

    public void setUserName(String pwd) {
        userName = pwd;
    }

    public String getUserName() {
        return userName;
    }

}
