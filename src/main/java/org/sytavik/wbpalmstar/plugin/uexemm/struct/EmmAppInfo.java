/*
 * Carries a tenant account, set through its only setter.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

public class EmmAppInfo {
    private String tenantAccount;

    public void setTenantAccount(String tenantAccount) {
        this.tenantAccount = tenantAccount;
    }
}
