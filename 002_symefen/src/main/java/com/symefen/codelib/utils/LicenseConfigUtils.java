/*
 * Holds process-wide static settings for the licence and scanning code, plus a few file helpers.
 * Licence paths, server address, licence mode and a ready flag are plain static fields that any
 * caller can change. DecoderNative reads the mode and time through getLicenseMode and
 * getLicenseTime, and CameraPreview reads the camera sizes when it initializes. The log helpers
 * write to the Android log only after setDebugEnabled(true). saveBmpFile builds an 8-bit grayscale
 * bitmap in memory and passes it to saveBytesToFile, which first calls ensureFile to create the
 * directory and file.
 */
package com.symefen.codelib.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Date;

public class LicenseConfigUtils {
    /**
     * Boxed flag read by all three log helpers; the false default keeps logging off until
     * setDebugEnabled(true).
     */
    private static Boolean print = false;	// 是否打印日志信息

    /**
     * Consulted by getServerUrl only while no explicit URL has been set.
     */
    private static Boolean isTestServer = false;	// 使用测试服务器
    public static String licSubPath = "reserve2/";
    /**
     * setLicPath replaces both path fields, and the base path it stores always ends with a slash.
     */
    public static String licBasePath = "/mnt/sdcard/lic/";
    /**
     * When non-null, getServerUrl returns it ahead of both fixed addresses.
     */
    private static String serverUrl = null;

    /**
     * CameraPreview copies the first two of these into static final fields when it is initialized,
     * so later changes are not seen there.
     */
    public static int cameraWidth = 1280;
    public static int cameraHeight = 720;
    public static int secondaryWidth = 1280;
    public static int secondaryHeight = 960;

    /**
     * Set once, when the class is loaded.
     */
    public static Date initTime = new Date();

    // license mode used by DecoderNative
    private static int size = 2;
    /**
     * Stays false until setLicenseReady(true) is called.
     */
    private static boolean isLicenseSucc = false;

    public static void setDebugEnabled(boolean mode) {
        print = mode;
    }

    public static void setLicenseReady(boolean bool){
        isLicenseSucc = bool;
    }

    public static boolean isLicenseReady(){
        return isLicenseSucc;
    }
    /**
     * Built fresh on each call from the public Downloads directory; nothing here creates that
     * directory.
     */
    public static String getQrFailDir(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/symefen/qrfail/";
    }

    /**
     * DecoderNative.connect treats mode 1 as connected without opening the native library; any
     * other value, including the default 2, goes through the MAC check and the native connect.
     */
    public static void setLicenseMode(int mode){
        size = mode;
    }

    public static int getLicenseMode(){
        return size;
    }

    public static Long getLicenseTime(){
        // The deprecated Date constructor counts years from 1900 and months from 0 and uses the
        // device's default time zone, so the resulting instant depends on that zone.
        Date d = new Date(118, 7, 1);//月份从0开始
        // Dividing the milliseconds by 1000 gives Unix seconds, the unit
        // DecoderNative.getLicenseTime passes on.
        return d.getTime()/1000;
    }

    /**
     * licSubPath is assigned first, so a null licPath1 changes it and then throws at endsWith,
     * leaving licBasePath unchanged.
     */
    public static void setLicPath(String licPath1, String licSubPath1){
        licSubPath = licSubPath1;
        // Appending the separator lets the stored base path be joined to a file name directly;
        // "/sdcard/lic" becomes "/sdcard/lic/".
        if(!licPath1.endsWith("/")){
            licPath1 = licPath1 + "/";
        }
        licBasePath = licPath1;
        logInfo("Set lic name " + licSubPath1 + " path " + licPath1);
    }

    public static String getLicBasePath() {
        return licBasePath;
    }

    public static String getLicSubPath(){
        return licSubPath;
    }

    /**
     * Points the licence client at another server, such as one on this machine; null restores
     * the fixed addresses.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static String getServerUrl() {
        // Priority is the explicit override, then the test-server flag, then the default address.
        if (serverUrl != null) {
            return serverUrl;
        } else if (isTestServer) {
            return "http://203.0.113.10:9001/";
        } else {
            return "http://203.0.113.20:80/";
        }
    }

    /**
     * The three helpers share one tag and log nothing while print is false.
     */
    public static void logInfo(String str) {
        if (print) Log.i("CodeLibLog", str);
    }

    public static void logError(String str) {
        if (print) Log.e("CodeLibLog", str);
    }

    public static void logDebug(String str) {
        if (print) Log.d("CodeLibLog", str);
    }

    /**
     * Writes to path + name by plain concatenation, so path must end with a separator; any
     * exception is logged and turns into false.
     */
    public static boolean saveBytesToFile(byte[] bytes, String path, String name, int flag) {
        // ensureFile already creates one directory level and an empty file; its result is replaced
        // on the next lines.
        File file = ensureFile(path, name);
        String path2 = path + name;
        try {
            file = new File(path2);
            if (!file.exists()) {
                logDebug("save the file:" + path2);
                // Reached only when ensureFile could not create the file; mkdirs creates every
                // missing parent, not only the last.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            // Mode rwd writes content through to storage on each write. Writing starts at offset 0
            // and the file is not shortened, so an older, longer file keeps its trailing bytes.
            RandomAccessFile raf = new RandomAccessFile(file, "rwd");
            try {
                raf.write(bytes);
            } finally {
                // Runs even when write throws; that exception then reaches the outer catch and the
                // method returns false.
                raf.close();
            }
        } catch (Exception e) {
            logError("Error on write File:" + e);
            return false;
        }
        return true;
    }

    /**
     * Exceptions are printed, not thrown, so the returned File may point at a file that was never
     * created.
     */
    private static File ensureFile(String filePath, String fileName) {
        File f = null;
        try {
            File p = new File(filePath);
            if(!p.exists())
                p.mkdir();

            f = new File(filePath + fileName);
            if (!f.exists())
                f.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * bs must hold at least width * height 8-bit pixels in top-down row order; the finished bitmap
     * is written through saveBytesToFile.
     */
    public static int saveBmpFile(byte[] bs, int width, int height,
                                  String filePath, String fileName) {
        byte bmpHeaders[] = {(byte) 'B', (byte) 'M', (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x36, (byte) 0x04, (byte) 0x00, (byte) 0x00,
                (byte) 0x28, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x01, (byte) 0x00, (byte) 0x08,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        };
        // file header, info header and a 256 entry grayscale palette
        byte bmpTitle[] = new byte[0x36 + 256 * 4];
        // Output is header plus palette (0x36 + 1024 = 1078 bytes) followed by one byte per pixel;
        // 1280x720 gives 1078 + 921600 = 922678 bytes.
        byte[] bmp = new byte[0x36 + 256 * 4 + width * height];

        System.arraycopy(bmpHeaders, 0, bmpTitle, 0, bmpHeaders.length);

        //set width
        long dwTemp = width;
        // Width goes little-endian into offsets 0x12 to 0x15: 1280 = 0x500 gives 0x00, 0x05, 0x00,
        // 0x00.
        bmpTitle[0x12] = (byte) (dwTemp);
        dwTemp >>= 8;
        bmpTitle[0x13] = (byte) (dwTemp);
        dwTemp >>= 8;
        bmpTitle[0x14] = (byte) (dwTemp);
        dwTemp >>= 8;
        bmpTitle[0x15] = (byte) (dwTemp);
        //set height
        dwTemp = height;
        // Height goes the same way into 0x16 to 0x19; a positive height tells readers the rows are
        // stored bottom-up.
        bmpTitle[0x16] = (byte) (dwTemp);
        dwTemp >>= 8;
        bmpTitle[0x17] = (byte) (dwTemp);
        dwTemp >>= 8;
        bmpTitle[0x18] = (byte) (dwTemp);
        dwTemp >>= 8;
        bmpTitle[0x19] = (byte) (dwTemp);

        // Palette entry i sets blue, green and red to i, so pixel value i shows as gray level i.
        for (int i = 0; i < 256; i++) {
            bmpTitle[0x36 + i * 4] = (byte) i;
            bmpTitle[0x36 + i * 4 + 1] = (byte) i;
            bmpTitle[0x36 + i * 4 + 2] = (byte) i;
            bmpTitle[0x36 + i * 4 + 3] = (byte) 0x00;
        }

        System.arraycopy(bmpTitle, 0, bmp, 0, bmpTitle.length);

        // bitmap rows are stored bottom-up
        for (int i = 0; i < height; i++) {
            // Output row i takes source row height - 1 - i: with height 720, output row 0 is
            // source row 719.
            System.arraycopy(bs, (((height - i - 1) * width)), bmp, bmpTitle.length + i * width, width);
        }
        saveBytesToFile(bmp, filePath, fileName, 0);
        return 0;
    }

    /**
     * Sorts bytes into ASCII, valid 2-byte UTF-8 sequences and valid 3-byte UTF-8 sequences; a
     * byte that fits none of these is counted in neither total.
     */
    public static boolean isMostlyMultibyte(byte[] rawBytes) {
        int utf8Bytes = 0;
        int asciiBytes = 0;
        int length = rawBytes.length;
        for (int i = 0; i < length; i++) {
            // For a signed byte, masking with 0x7F leaves it unchanged only for 0 to 127, so this
            // matches bytes with the high bit clear.
            if ((rawBytes[i] & 0x7F) == rawBytes[i]) {
                asciiBytes++;
            } else if (-64 <= rawBytes[i] && rawBytes[i] <= -33
                    && i + 1 < length
                    && -128 <= rawBytes[i + 1] && rawBytes[i + 1] <= -65) {
                // -64 to -33 are lead bytes 0xC0 to 0xDF, and -128 to -65 are continuation bytes
                // 0x80 to 0xBF. The pair counts as two bytes, and i skips the continuation byte.
                utf8Bytes += 2;
                i++;
            } else if (-32 <= rawBytes[i] && rawBytes[i] <= -17
                    && i + 2 < length
                    && -128 <= rawBytes[i + 1] && rawBytes[i + 1] <= -65
                    && -128 <= rawBytes[i + 2] && rawBytes[i + 2] <= -65) {
                // -32 to -17 are 3-byte lead bytes 0xE0 to 0xEF, each followed by two continuation
                // bytes.
                utf8Bytes += 3;
                i += 2;
            }
        }
        // Also covers an empty array (0 == 0), which keeps the division below from dividing by
        // zero.
        if (asciiBytes == length) {
            return false;
        }
        // Percentage of non-ASCII bytes that sit in valid sequences: 10 bytes made of 4 ASCII and
        // two 3-byte sequences give 600 / 6 = 100, so the result is true.
        int averageCodePoint = utf8Bytes * 100 / (length - asciiBytes);
        if (averageCodePoint > 98) {
            return true;
        }
        // A score of 96 to 98 passes only with more than 30 sequence bytes, so short inputs need a
        // score above 98.
        if ((averageCodePoint > 95) && (utf8Bytes > 30)) {
            return true;
        }
        return false;
    }
}
