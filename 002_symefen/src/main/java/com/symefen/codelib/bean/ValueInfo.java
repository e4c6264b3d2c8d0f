/*
 * Write-only set of device identifiers with setters only; its fields are read by serialization,
 * never by code in this class.
 */
package com.symefen.codelib.bean;

/**
 * Device values encrypted into GetLicInfo.value.
 */
public class ValueInfo {
    private String accessIdKey;
    private String mac;
    private String androidId;

    public void setAccessIdKey(String accessIdKey) {
        this.accessIdKey = accessIdKey;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }
}
