/*
 * Mutable bean whose user name stays null until setUserName is called.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

/**
 * Holds only the user name.
 */
public class LoginInfo {
    private String userName;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

}
