/*
 * Read-only holder of the login reply; Gson fills both fields by reflection, as there are no
 * setters.
 */
package com.symefen.codelib.bean;

/**
 * Gson reply of auth/connect; result 0 carries the session token.
 */
public class LoginResult {
    private int result;
    private String token;

    public int getResult() {
        return result;
    }

    public String getToken() {
        return token;
    }
}
