/*
 * Identifies the device and checks whether a license for the native barcode decoder is active. The
 * constructor fills the device data in a fixed order. It finds the native library path, then reads
 * a MAC address, taking the live value first and the copy cached in shared preferences otherwise.
 * It then derives an ID string from that MAC and pads the serial to 15 characters. checkActive and
 * hasLicFile choose a source by mode: license mode 1 skips every check, the demo package uses
 * files in its private files directory, and other apps read one file at the configured base and
 * sub path. License bytes from that source go to BarcodeDecoder.verifySignature, where 0 means
 * verified.
 */
package com.symefen.codelib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.symefen.codelib.decoder.BarcodeDecoder;
import com.symefen.codesetting.hsm.hw.DecoderNative;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.Locale;

public class LicenseManager {

    /**
     * Static and shared by every instance, and read by the static isDemoApp. Each constructor call
     * replaces it, so isDemoApp returns false until some instance exists.
     */
    private static Context appContext;

    /**
     * Assigned only inside verifyActiveFile, from BarcodeDecoder.getInstance.
     */
    private BarcodeDecoder verifier;

    private String soPath;//SO路径,serial,mac:为每台机器动态读取, androidId:由mac动态计算得到,生产lic文件时使用

    private String mac;

    private String serial;

    private String androidId;

    /**
     * Created lazily by getInstance. Later calls return this object and ignore the context they
     * pass.
     */
    private static LicenseManager instance;

    public static LicenseManager getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseManager(context);
        }
        return instance;
    }

    /**
     * appContext must be set before the reads below, because findSoPath, readMac and readSerial
     * all use it. The "null" strings and the fixed soPath are placeholders that these calls
     * overwrite. findSoPath may store null, and getSoPath then returns its own default.
     */
    public LicenseManager(Context context) {
        mac = "null";
        serial = "null";
        androidId = "null";
        soPath = "/data/data/com.symefen.codedemo/lib/libsynochip_qrcode.so";
        setContext(context);
        soPath = findSoPath(appContext);
        mac = readMac();
        // computeAndroidId calls readMac again, so mac and the cached preference may be refreshed
        // a second time here.
        androidId = computeAndroidId();
        serial = readSerial(appContext);
    }

    /**
     * 将 num, num+1, num+2, num+3 依次按十进制拼接
     */
    public static int fourDigitCode(int num){
        // The loop treats each of num..num+3 as one digit; for example, num=1 gives 1, 12, 123,
        // 1234. For num of 7 or more the parts have two digits: num=9 gives 9, 100, 1011, 10122.
        // Large num overflows int without any error.
        int resultInt = 0;
        for(int i = 0; i < 4; i++){
            resultInt = resultInt * 10 + (num + i);
        }
        return resultInt;
    }

    private void setContext(Context context) {
        appContext = context;
    }

    /**
     * Recomputing goes through readMac, so this can also change mac and the cached preference.
     */
    public void refreshAndroidId() {
        setAndroidId(computeAndroidId());
    }

    private void setAndroidId(String oldId) {
        androidId = oldId;
    }

    public String getAndroidId() {
        if (androidId != null) {
            return androidId;
        } else {
            return "null";
        }
    }

    public String getMac() {
        return mac;
    }

    public String getSerial() {
        return serial;
    }


    /**
     * Strips the colons, reverses the hex string and appends its first four characters. For
     * example, "12:34:56:78:9a:bc" becomes "123456789abc", then "cba987654321", then
     * "cba9876543211234". When no MAC is found, readMac yields "null", which becomes "llunnull".
     * Any string shorter than 4 characters would make substring throw.
     */
    public String computeAndroidId() {
        String macMid = readMac();
        macMid = macMid.replaceAll(":", "");
        StringBuilder stringBuilder = new StringBuilder();
        //mac倒序
        for (int i = 0; i < macMid.length(); i++) {
            stringBuilder.append(macMid.charAt(macMid.length() - i - 1));
        }
        // 添加mac前4位
        stringBuilder.append(macMid.substring(0, 4));
        LicenseConfigUtils.logDebug("Calc AndroidID "+stringBuilder.toString().toLowerCase(Locale.US));
        return stringBuilder.toString().toLowerCase(Locale.US);
    }

    public String getSoPath() {
        if (soPath != null) {
            return soPath;
        } else {
            return "/data/data/com.barcode.demo/lib/libsynochip_qrcode.so";
        }
    }

    /**
     * Uses the preference file "database", opened with MODE_MULTI_PROCESS. commit writes
     * synchronously. Empty input leaves both the preference and the mac field unchanged.
     */
    private boolean saveMac(String newMac) {
        SharedPreferences preferenceSetting = appContext.getSharedPreferences("database", Context.MODE_MULTI_PROCESS);
        LicenseConfigUtils.logDebug("save sp mac "+newMac);
        if (!TextUtils.isEmpty(newMac)) {
            SharedPreferences.Editor editor = preferenceSetting.edit();
            editor.putString("mac", newMac);
            editor.commit();
            LicenseConfigUtils.logDebug("save info  "+newMac);
            mac = newMac;
            return true;
        } else {
            LicenseConfigUtils.logError("Mac info is null, fail to save");
            return false;
        }
    }

    /**
     * Tries the live address from MacAddressHelper first; a valid one is cached in preferences for
     * later runs. Otherwise it falls back to the cached value. If that is also invalid, the string
     * "null" (or the invalid cached value) is returned and left in the mac field.
     */
    public String readMac() {
        mac = MacAddressHelper.getMacAddress2(appContext);
        if(isValidMac(mac)){
            saveMac(mac);
            return mac;
        }else{
            SharedPreferences preferenceSetting = appContext.getSharedPreferences("database", Context.MODE_MULTI_PROCESS);
            mac = preferenceSetting.getString("mac", "null");
            if (isValidMac(mac)) {
                LicenseConfigUtils.logDebug("get mac from sp : " + mac);
                return mac;
            }
       }

        return mac;
    }

    /**
     * Tries Build.SERIAL, then the ro.serialno system property. Returns null when both are null,
     * empty or "unknown". Otherwise the value is repeated and then cut to exactly 15 characters,
     * so a longer serial keeps only its first 15.
     */
    private String readSerial(Context context) {
        String sn = Build.SERIAL;
        LicenseConfigUtils.logDebug("sn1 is " + sn);

        if (!isValidSerial(sn)) {
            sn = readSerialProperty();
            LicenseConfigUtils.logDebug("sn2 is " + sn);
        }
        if (isValidSerial(sn)) {
            //normal process
        } else {
            LicenseConfigUtils.logDebug("get sn 2 fail " + sn);
            return null;
        }

        //repeat the serial number until the length reaches 15
        int serialLength = sn.length();
        // Appends characters from the original serial in a cycle. For example, "AB12" grows to
        // "AB12AB12AB12AB1".
        for(int serialIndex = 0; sn.length() < 15; serialIndex++) {
            sn += sn.charAt(serialIndex % serialLength);
        }
        String tmpSn = sn.substring(0, 15);

        LicenseConfigUtils.logDebug("get sn " + tmpSn);
        return tmpSn;
    }

    private boolean isValidSerial(String serialNumber) {
        if (serialNumber == null || serialNumber.length() == 0 || "unknown".equalsIgnoreCase(serialNumber)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     *
     * read serial from system property
     * @return serial or null if failed
     */
    private static String readSerialProperty(){
        String sn = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            sn = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sn;
    }

    /**
     * Checks five candidate locations in order and returns the first that exists and is readable,
     * or null when none qualifies. The first candidate uses the static basePath, which is read
     * only here. That means basePath must be assigned before the constructor runs.
     */
    private String findSoPath(Context context) {
        //主动路径,强制
        String pathDir = LicenseManager.basePath + "/" + "libsynochip_qrcode.so";
        File file = null;
        if (!TextUtils.isEmpty(pathDir)) {
            file = new File(pathDir);
            LicenseConfigUtils.logDebug("so path test " + pathDir + " file exists " + file.exists() + " canRead " + file.canRead());
            if (file.exists() && file.canRead()) {
                LicenseConfigUtils.logDebug("so path test user file " + pathDir);
                return pathDir;
            }
        }

        //getApplicationInfo().nativeLibraryDir
        String sourceDir = context.getApplicationInfo().nativeLibraryDir;
        pathDir = sourceDir + "/libsynochip_qrcode.so";
        file = new File(pathDir);
        LicenseConfigUtils.logDebug("so path test " + pathDir + " file exists " + file.exists() + " canRead " + file.canRead());
        if (file.exists() && file.canRead()) {
            LicenseConfigUtils.logDebug("so path test user file " + pathDir);
            return pathDir;
        }
        LicenseConfigUtils.logError("libsynochip_qrcode.so File not found");

        // getDir("lib",...)
        pathDir = context.getDir("lib", Context.MODE_PRIVATE).getAbsolutePath() + "/lib";
        pathDir = pathDir + "/libsynochip_qrcode.so";
        file = new File(pathDir);
        LicenseConfigUtils.logDebug("so path test " + pathDir + " file exists " + file.exists() + " canRead " + file.canRead());
        if (file.exists() && file.canRead()) {
            LicenseConfigUtils.logDebug("so path test user file " + pathDir);
            return pathDir;
        }
        LicenseConfigUtils.logError("libsynochip_qrcode.so File not found");

        // /system/lib/
        pathDir = "/system/lib/libsynochip_qrcode.so";
        file = new File(pathDir);
        LicenseConfigUtils.logDebug("so path test " + pathDir + " file exists " + file.exists() + " canRead " + file.canRead());
        if (file.exists() && file.canRead()) {
            LicenseConfigUtils.logDebug("so path test user file " + pathDir);
            return pathDir;
        }
        LicenseConfigUtils.logError("libsynochip_qrcode.so File not found");


        // /vendor/lib/
        pathDir = "/vendor/lib/libsynochip_qrcode.so";
        file = new File(pathDir);
        LicenseConfigUtils.logDebug("so path test " + pathDir + " file exists " + file.exists() + " canRead " + file.canRead());
        if (file.exists() && file.canRead()) {
            LicenseConfigUtils.logDebug("so path test user file " + pathDir);
            return pathDir;
        }

        LicenseConfigUtils.logDebug("so path test ,cant find so !");
        return null;
    }


    /**
     * Returns false when there is no connection info, or when the address is null and Wi-Fi is
     * already enabled. When Wi-Fi is off, it asks to enable it and then checks the same WifiInfo
     * object it fetched earlier. Otherwise it returns true unless the address is the placeholder
     * value below.
     */
    public boolean hasWifiMac() {
        WifiManager myWifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = myWifiManager.getConnectionInfo();
        if (info == null) {
            //wifi null
            return false;
        } else {
            if (info.getMacAddress() == null) {
                //mac null
                int state = myWifiManager.getWifiState();
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    //wifi已开启,但无mac,读取失败
                    return false;
                } else {
                    //wifi未开启，mac null,尝试开启wifi找mac
                    boolean enable = myWifiManager.setWifiEnabled(true);
                    LicenseConfigUtils.logDebug("Set Wifi Enabled " + enable);
                    if (info.getMacAddress() == null) {
                        return false;
                    }
                }
            }
        }

        String macTmp = info.getMacAddress();
        LicenseConfigUtils.logDebug("read from wifi " + macTmp);

        if (macTmp.equals("02:00:00:00:00:00")) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A MAC is rejected when it is empty, the literal "null" (any case) or "02:00:00:00:00:00".
     * The same rule is used in MacAddressHelper.
     */
    public static boolean isValidMac(String macmark) {
        if (TextUtils.isEmpty(macmark) || "02:00:00:00:00:00".equalsIgnoreCase(macmark) || "null".equalsIgnoreCase(macmark)) {
            return false;
        } else {
            return true;
        }
    }


    /**
     * Returns the files directory with a trailing slash only when hasLicFile is true, and an empty
     * string otherwise. In license mode 1 the path is always returned.
     */
    public String getFilesDirPath() {
        String path = "";
        if (hasLicFile()) {
            File filesDir = appContext.getFilesDir();
            path = filesDir.getAbsolutePath() + "/";
        }
        return path;
    }

    /**
     * 写入内部存储
     *
     * @param data
     * @param fileNameToStore
     * @return
     */
    private boolean writeFile(byte[] data, String fileNameToStore) {
        try {
            //写文件时，如果不存在，会创建文件
            FileOutputStream fos = appContext.openFileOutput(fileNameToStore, Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads 64 bytes natively from the configured license path and stores them under
     * "<androidId>_<mac without colons>.lic". That is the same name hasLicFile checks in demo
     * mode. The mac field must be non-null here.
     */
    public void createLicFile(){
        String macTmp = mac.replaceAll(":", "");
        String fileNameTmp = (computeAndroidId() + "_" + macTmp + ".lic");
        LicenseConfigUtils.logDebug("createLicFile " + fileNameTmp + " inside from " + LicenseConfigUtils.getLicBasePath()+LicenseConfigUtils.getLicSubPath());
        byte[] licenseArray = readNativeLicense(LicenseConfigUtils.getLicBasePath()+LicenseConfigUtils.getLicSubPath());
        if (licenseArray != null) {
            writeFile(licenseArray, fileNameTmp);
        }else{
            LicenseConfigUtils.logError("create lic file failed");
        }
    }

    /**
     * In demo mode the check looks for the per-device .lic file created by createLicFile. In other
     * apps it looks for the file at the configured base and sub path. Only existence is checked;
     * any exception counts as absent.
     */
    public boolean hasLicFile() {
        if(LicenseConfigUtils.getLicenseMode() == 1){
            return true;
        }
        boolean result = false;
        try {
            File licDirFromFile = null;
            if (isDemoApp()) { //适用于demo
                licDirFromFile = appContext.getFilesDir();
                String macTmp = mac.replaceAll(":", "");//去除Mac里面的":"
                String fileNameTmp = computeAndroidId() + "_" + macTmp + ".lic";
                File reallyFile = new File(licDirFromFile.getAbsolutePath() + "/" + fileNameTmp);

                result = reallyFile.exists();
                if (result) {
                    return true;
                }else
                {
                    return false;
                }
            }else{

                String streamsFileStr = LicenseConfigUtils.getLicBasePath()+LicenseConfigUtils.getLicSubPath();
                File reallyFile = new File(streamsFileStr);
                result = reallyFile.exists();
                if (result) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isDemoApp(){
        if(appContext == null){
            return false;
        }
        if(appContext.getApplicationInfo().packageName.equals("com.symefen.codedemo")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 验证激活文件
     *
     * @param licenseData
     * @return
     */
    private boolean verifyActiveFile(Context context, byte[] licenseData) {
        boolean verifyRlt = false;
        try {
            verifier = BarcodeDecoder.getInstance(context);
            if (TextUtils.isEmpty(getSerial())) {
                LicenseConfigUtils.logError("signature getIm is null!");
            } else {
                int verifyResult = verifier.verifySignature(context, licenseData);//0 表示验证通过
                if (verifyResult == 0){
                    verifyRlt = true;
                    LicenseConfigUtils.logDebug("active file verify success");
                }else {
                    LicenseConfigUtils.logDebug("active file verify fail");
                    verifyRlt = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return verifyRlt;
    }

    /**
     * The native reader fills a fixed 64-byte buffer. The buffer is returned only when the call
     * reports 0, and null is returned otherwise.
     */
    private byte[] readNativeLicense(String fileFullPath){
        DecoderNative decoderNative = new DecoderNative();
        byte[] licenseArray = new byte[64];
        int result = -1;
        result = decoderNative.nativeReadFile(fileFullPath, licenseArray);
        LicenseConfigUtils.logError("read result = "+result);
        if(result == 0){
            return licenseArray;
        }else{
            return null;
        }
    }

    /**
     *
     * @param fileNameMid
     * @param offset 0为Android ID mac， 1为激活文件
     * @return
     */
    private byte[] readLicFile(String fileNameMid, int offset) {
        try {
            LicenseConfigUtils.logDebug("read lic from file " + fileNameMid);
            File f = new File(fileNameMid);
            if(!f.exists()){
                LicenseConfigUtils.logDebug("file not found " + fileNameMid);
                return null;
            }
            RandomAccessFile randomAccessFile = new RandomAccessFile(f, "r");
            if (randomAccessFile.length() < 64) {
                LicenseConfigUtils.logError("file size is wrong: "+randomAccessFile.length());
                randomAccessFile.close();
                return null;
            }
            if(offset == 1){
                //如果取激活文件,需要去前64字节ID,mac文件
                byte[] licenseBuffer = new byte[(int) (randomAccessFile.length() - 64)];
                randomAccessFile.seek(64);
                randomAccessFile.read(licenseBuffer, 0, (int) (randomAccessFile.length() - 64));
                randomAccessFile.close();
                return licenseBuffer;
            }else {
                //如果取mac和id记录
                byte[] licenseBuffer = new byte[64];
                randomAccessFile.seek(0);
                randomAccessFile.read(licenseBuffer, 0, 64);
                randomAccessFile.close();
                LicenseConfigUtils.logDebug("read out "+new String(licenseBuffer));
                return licenseBuffer;
            }
        } catch (Exception e) {
            LicenseConfigUtils.logError("Error on read File:"+e);
            return null;
        }
    }

    /**
     * Scans fileList first, so a missing file returns null without opening anything. The file is
     * read in 128-byte chunks. A read error keeps whatever was collected before it, and the result
     * is still returned.
     */
    private byte[] readUpdateFile(){
        String[] fileList = appContext.fileList();
        boolean found = false;
        for(String fileName: fileList){
            if(fileName.equals(updateFileName)){
                found = true;
                break;
            }
        }
        if(!found){
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = appContext.openFileInput(updateFileName);
            byte[] buffer = new byte[128];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                int count;
                while((count = fis.read(buffer)) !=-1){
                    bos.write(buffer,0,count);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            LicenseConfigUtils.logDebug("read out active data");
            return bos.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 验证激活文件
     *
     * @param context
     * @return
     */
    public boolean checkActive(Context context) {
        if(LicenseConfigUtils.getLicenseMode() == 1){
            return true;
        }
        LicenseConfigUtils.logDebug("check active file");
        byte[] licenseData = null;
        if (isDemoApp()) {
            licenseData = readUpdateFile();
        } else {
            licenseData = readLicFile(LicenseConfigUtils.getLicBasePath() + LicenseConfigUtils.getLicSubPath(), 1);
        }
        if (licenseData != null) {
            if (verifyActiveFile(context, licenseData)) {//验证激活文件
                return true;
            }
        }
        LicenseConfigUtils.logDebug("need to talk ");
        return false;
    }

    /**
     * Public and static so callers can set it before the first getInstance; findSoPath reads it
     * during construction.
     */
    public static String basePath = "";
    /**
     * The name of the demo app's activation file, stored in its private files directory.
     */
    private final String updateFileName = ".update.dat";

}
