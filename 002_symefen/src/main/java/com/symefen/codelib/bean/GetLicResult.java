/*
 * Read-only holder for the licence getter's reply; Gson fills both fields by reflection.
 */
package com.symefen.codelib.bean;

/**
 * Gson reply of aus/lic/getter; checkValue is the RSA-encrypted licence in Base64.
 */
public class GetLicResult {
    private int result;
    private String checkValue;

    public int getResult() {
        return result;
    }

    public String getCheckValue() {
        return checkValue;
    }
}
