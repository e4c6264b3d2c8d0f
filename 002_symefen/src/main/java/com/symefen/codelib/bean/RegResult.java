/*
 * Read-only holder of the validate reply, filled by Gson through its private fields, since no
 * setters exist.
 */
package com.symefen.codelib.bean;

/**
 * Gson reply of activator/validate; checkValue is the Base64 activation data or an error text.
 */
public class RegResult {
    private int result;
    private String checkValue;

    public int getResult() {
        return result;
    }

    public String getCheckValue() {
        return checkValue;
    }
}
