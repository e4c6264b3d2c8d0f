/*
 * Write-only request body; the field name AAID is kept exactly as written because Gson uses field
 * names as JSON keys by default.
 */
package com.symefen.codelib.bean;

/**
 * Gson body of an activator request or validate call.
 */
public class RegisterInfo {
    private String AAID;
    private String value;
    private String token;

    public void setAAID(String AAID) {
        this.AAID = AAID;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
