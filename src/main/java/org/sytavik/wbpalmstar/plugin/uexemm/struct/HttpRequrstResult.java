package org.sytavik.wbpalmstar.plugin.uexemm.struct;

/**
 * A request's answer: its body ("" when none) and its HTTP code (-1 when none came).
 */
public class HttpRequrstResult {
    /**
     * The defaults hold until a setter runs, so an unanswered request still reads as "" and -1.
     */
    private String result = "";
    private int responseCode = -1;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
