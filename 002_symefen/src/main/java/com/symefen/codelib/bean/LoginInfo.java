/*
 * Write-only request body for the login call: callers set client id, secret and vendor text, and
 * Gson serializes the private fields by name.
 */
package com.symefen.codelib.bean;

/**
 * Gson body of an auth/connect request.
 */
public class LoginInfo {
    private String clientId;
    private String clientSecret;
    private String vendorInfo;

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public void setVendorInfo(String vendorInfo) {
        this.vendorInfo = vendorInfo;
    }
}
