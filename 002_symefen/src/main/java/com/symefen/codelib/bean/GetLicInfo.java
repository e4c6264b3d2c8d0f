/*
 * Request body with setters only; its private fields are read by Gson serialization, never by code
 * in this class.
 */
package com.symefen.codelib.bean;

/**
 * Gson body of an aus/lic/getter request.
 */
public class GetLicInfo {
    private String value;
    private String accessId;
    private String platform;

    public void setValue(String value) {
        this.value = value;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
