/*
 * Carries a result string, starting empty rather than null, and an error code starting at -1; each
 * is replaced only by its setter.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.struct;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.EMMConsts;

public class WidgetStartUpInfo implements EMMConsts {
    private String result = "";
    private int errorCode = -1;

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
