/*
 * Read-only holder of the activator request reply; remainValue is a string, so callers must parse
 * the day count themselves.
 */
package com.symefen.codelib.bean;

/**
 * Gson reply of activator/request; signValue is the licence, remainValue the days left.
 */
public class ValidateResult {
    private int result;
    private String signValue;
    private String remainValue;

    public int getResult() {
        return result;
    }

    public String getSignValue() {
        return signValue;
    }

    public String getRemainValue() {
        return remainValue;
    }
}
