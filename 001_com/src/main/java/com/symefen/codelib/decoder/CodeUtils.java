package com.symefen.codelib.decoder;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.symefen.codelib.util.DeviceIds;
import com.symefen.codelib.util.Logger;

public class CodeUtils {

    static Context appContext;

    static Decoder licenseManager;

    ActivateReceiver activateReceiver = new ActivateReceiver(this);

    private final String updateAction = "com.symefen.update";

    boolean validateOnConnect;

    static IActivateListener activateListener;

    public static final int RESULT_SUCCESS = 0x00;
    public static final int RESULT_NO_NETWORK = 0x01;
    public static final int RESULT_SERVER_EXCEPION = 0x02;
    public static final int RESULT_NO_LICENSE = 0x03;

    public static final int COMM_SUCCESS = 0x01;
    public static final int COMM_EXCEPTION = 0x02;
    public static final int NO_WIFI = 0x03;
    public static final int NO_LICENSE = 0x04;
    public static final int NO_IMEI = 0x05;
    public static final int NO_MAC = 0x06;
    public static final int NO_ANDROIDID = 0x07;
    public static final int NO_DEVINFO = 0x08;
    public static final int NO_WIFI_OPEN = 0x09;
    public static final int REPEAT_ACTIVE_VERIFY_FAIL = 0x0a;
    public static final int EXPIRED = 0x0b;
    public static final int IMEI_INVALID = 0x0c;

    private CodeFormatManager formatManager;

    public CodeUtils(Context context) {
        if (appContext == null)
            appContext = context;

        licenseManager = Decoder.getInstance(context);
        formatManager = CodeFormatManager.getInstance(appContext);
    }

    public boolean isBarcodeActivated() {
        if (licenseManager != null) {
            if (!licenseManager.isNetworkBlocked()) {
                return licenseManager.isActivated();
            } else
                return false;
        } else
            return false;
    }

    public boolean tryActivateBarcode(IActivateListener listener) {
        setActivateListener(listener);

        DeviceIds.getInstance();

        IntentFilter f = new IntentFilter();
        f.addAction(updateAction);

        if (!DeviceIds.hasWifiMac()) {
            // Wait for WiFi to come up before activating
            f.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            appContext.registerReceiver(activateReceiver, f);

            validateOnConnect = false;

            return false;
        } else {
            appContext.registerReceiver(activateReceiver, f);

            return activateBarcode();
        }
    }

    private void setActivateListener(IActivateListener listener) {
        activateListener = listener;
    }

    public boolean tryActivateBarcodeWithValidate(IActivateListener listener) {
        setActivateListener(listener);

        DeviceIds.getInstance();

        IntentFilter f = new IntentFilter();
        f.addAction(updateAction);

        if (!DeviceIds.hasWifiMac()) {

            f.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

            appContext.registerReceiver(activateReceiver, f);

            validateOnConnect = true;

            return false;
        } else {
            appContext.registerReceiver(activateReceiver, f);

            return validateBarcode();
        }

    }

    public static void enableDebug(boolean value) {
        Logger.setDebug(value);
    }

    public boolean enableCodeFormat(int barcodeID) {
        if (formatManager == null)
            return false;

        if (barcodeID < 0)
            return false;

        return formatManager.enableFormat(barcodeID);
    }

    public boolean disableCodeFormat(int barcodeID) {
        if (formatManager == null)
            return false;

        if (barcodeID < 0)
            return false;

        return formatManager.disableFormat(barcodeID);
    }

    public byte[] getCurrentCodeFormatList() {
        if (formatManager == null)
            return null;

        return formatManager.getFormats();
    }

    public boolean setToDefaultFormat() {
        if (formatManager == null)
            return false;

        return formatManager.setDefaultFormats();
    }

    public boolean enableAllFormats(boolean value) {
        if (formatManager == null)
            return false;

        return formatManager.setAllFormats(value);
    }

    public void setBarcodeFormat(String formatText) {
        if (formatManager == null)
            return;

        formatManager.setFormats(formatText);
    }

    final boolean activateBarcode() {
        try {
            if (!licenseManager.isActivated()) {
                licenseManager.activateLicense();
                return true;
            } else {
                if (activateListener != null)
                    activateListener.onActivateState(true);

                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    final boolean validateBarcode() {
        try {
            if (licenseManager.isActivated())
                return false;
            else {
                licenseManager.activateDemoLicense();
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public interface IActivateListener {
        public void onActivateState(boolean state);

        public void onActivateResult(int code, String msg);

        public void onActivateProcess(String msg);
    }
}
