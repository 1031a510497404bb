/*
 * Immutable pair of a domain's name and id, both set once by the constructor and only read
 * afterward.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

public class DomainInfo {
    private final String domainName;
    private final String domainId;

    public DomainInfo(String domainName, String domainId) {
        this.domainName = domainName;
        this.domainId = domainId;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getDomainId() {
        return domainId;
    }
}
