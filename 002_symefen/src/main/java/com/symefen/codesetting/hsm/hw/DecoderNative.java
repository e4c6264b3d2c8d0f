/*
 * Java side of the native decoder. The static block loads the native libraries, connect prepares
 * device data and opens the native library, and decodeImage forwards frames to the native decode
 * only after a successful connect. The static getters supply device ID, MAC, serial, paths,
 * licence mode and licence time from LicenseManager and LicenseConfigUtils; their log text marks
 * them as JNI callbacks.
 */
package com.symefen.codesetting.hsm.hw;

import android.content.Context;
import android.text.TextUtils;

import com.symefen.codelib.utils.LicenseConfigUtils;
import com.symefen.codelib.utils.LicenseManager;

public class DecoderNative {

    //  加载动态库
    static {
        try {
            System.loadLibrary("synochip_qrcode");
            System.loadLibrary("syno_getparam");
            System.loadLibrary("syno_jni");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set by connect. getID and getLicPath use it without a null check, so connect must run before
     * they are called; the other device getters return an empty string until then.
     */
    private static LicenseManager deviceInfo;
    /**
     * Static, so one connect result governs decodeImage for every instance.
     */
    private static boolean bConnect = false;

    /**
     * 获取设备ID
     */
    public static String getID() {
        return deviceInfo.getAndroidId();
    }

    /**
     * 获取 license 路径
     */
    public static String getLicPath(int[] lens) {
        String licPath = deviceInfo.getFilesDirPath();
        // Stores the path's character count in lens[0], so lens needs at least one element;
        // "/data/files" gives 11.
        lens[0] = licPath.length();
        return licPath;
    }

    public native int getAAID(byte[] data);

    public static int getLicenseMode() {
        return LicenseConfigUtils.getLicenseMode();
    }

    public static long getLicenseTime(){
        return LicenseConfigUtils.getLicenseTime();
    }

    public native String nativeGetKey();

    public native String nativeGetAccessIdKey();

    public native String nativeGetAccessId();

    //local路径
    public static String getLoadPath() {
        if(deviceInfo == null){
            return "";
        }
        return deviceInfo.getSoPath();
    }

    /**
     * 获取mac
     */
    public static String getMac() {
        if(deviceInfo == null){
            return "";
        }
        LicenseConfigUtils.logDebug("jni callback mac : " + deviceInfo.getMac());
        return deviceInfo.getMac();
    }

    /**
     * 获取IM
     */
    public static String getIM() {
        if(deviceInfo == null){
            return "";
        }
        LicenseConfigUtils.logDebug("jni callback im : " + deviceInfo.getSerial());
        return deviceInfo.getSerial();
    }

    public static int getAlgParam(int param) {
        return LicenseManager.fourDigitCode(param);
    }

    public native void disconnectDecoderLibrary();

    public boolean connect(Context context){
        deviceInfo = LicenseManager.getInstance(context);
        deviceInfo.refreshAndroidId();
        // Mode 1 marks the decoder connected without the MAC check or the native connect call.
        if(LicenseConfigUtils.getLicenseMode() == 1){
            return bConnect = true;
        }else{
            // A null or empty MAC fails the connect before the native library is touched.
            if (TextUtils.isEmpty(deviceInfo.getMac())) {
                LicenseConfigUtils.logError("connectDecoderLibrary getMac is null");
                return bConnect = false;
            }
            // Only a return value of 0 from the native side counts as success.
            int errorCode = connectDecoderLibrary();
            if(errorCode == 0){
                return bConnect = true;
            }else{
                return bConnect = false;
            }
        }
    }

    public int decodeImage(byte[] data, int width, int height, byte[] bytes, int[] qrCodeNum, byte[] qrBytes) {
        // When not connected, returns 1 without calling native decode; otherwise the native result
        // is returned unchanged.
        if(bConnect){
            return decode(data, width, height, bytes, qrCodeNum, qrBytes);
        }
        return 1;
    }

    public native String getSecret();

    public native int connectDecoderLibrary();

    public native String getDecoderRevision();

    public native String getAPIRevision();

    public native int signature(Object data, byte[] sign);

    // decode image
    public native int decode(byte[]yuv, int width, int height, byte[] bytes, int[] qrCodeNum, byte[] qrBytes);

    public native int encode(byte[] bytes, int key, byte[] yuv, int[] size);

    public native int nativeReadFile(String licPath, byte[] sign);
}
