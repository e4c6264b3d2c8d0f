/*
 * Holds the three fields of an activation reply; Gson fills them by reflection, since the class
 * has getters but no setters.
 */
package com.symefen.codelib.bean;

/**
 * Gson reply of activator/request for the older client.
 */
public class ActivationResult {
    private int result;
    private String content;
    private String validDays;

    public int getResult() {
        return result;
    }

    public String getContent() {
        return content;
    }

    public String getValidDays() {
        return validDays;
    }
}
