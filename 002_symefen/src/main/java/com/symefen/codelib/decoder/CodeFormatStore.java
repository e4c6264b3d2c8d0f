/*
 * Keeps an on/off flag for each of 52 barcode symbologies, indexed by CodeID, and persists it in
 * the SharedPreferences file "database" under "codeformat" as a slash-separated list of enabled
 * indices. The single instance loads the flags in its constructor. Every mutating method writes
 * the whole table back through saveFormats, which uses the static application context captured on
 * first construction. parseFormats and serializeFormats convert between the byte table and the
 * stored string.
 */
package com.symefen.codelib.decoder;

import android.content.Context;
import android.content.SharedPreferences;

import com.symefen.codelib.utils.LicenseConfigUtils;

/*用于存储 codeformat: 以 / 分隔的 CodeID 列表，如 0/1/2/3…*/
public class CodeFormatStore {
    /**
     * Singleton. The application context of the first getInstance call is kept for saving.
     */
    private static CodeFormatStore instance = null;
    /**
     * Static and set only when the instance is constructed; saveFormats relies on it, so no save
     * can happen before an instance exists.
     */
    private static Context appContext = null;
    private byte[] formats;/*各码制开关，下标为 CodeID*/

    CodeFormatStore(Context c) {
        setContext(c);
        loadFormats(c);
    }

    private void setContext(Context c) {
        appContext = c.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static CodeFormatStore getInstance(Context context) {
        if (instance == null) {
            instance = new CodeFormatStore(context);
        }

        return instance;
    }

    public boolean enableFormat(int iFormat) {
        // Only the upper bound is checked here; CodeUtils rejects negative ids before calling,
        // since a negative index would throw.
        if (iFormat < 52) {
            formats[iFormat] = 1;
            saveFormats(appContext);
            return true;
        }
        LicenseConfigUtils.logDebug("Out of limit");
        return false;
    }

    public boolean disableFormat(int iFormat) {
        if (iFormat < 52) {
            formats[iFormat] = 0;
            saveFormats(appContext);
            return true;
        }
        LicenseConfigUtils.logError("Out of limit");
        return false;
    }

    public byte[] getFormats() {
        return formats;
    }

    public boolean enableAllFormats(boolean bEnable) {
        try {
            int i = 0;
            for (i = 0; i < 52; i++) {
                formats[i] = (byte) (bEnable ? 1 : 0);
            }

            saveFormats(appContext);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean setToDefaultFormat() {
        try {
            int i = 0;
            for (i = 0; i < 52; i++) {
                formats[i] = 1;
            }

            saveFormats(appContext);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public void setFormats(String strFormats) {
        // Replaces the whole table, so ids missing from the string become disabled; for example
        // "5/17" leaves only slots 5 and 17 on.
        formats = parseFormats(strFormats);
        saveFormats(appContext);
    }

    /*
    * formats的加载
    * */
    private void loadFormats(Context c) {
        try {
            SharedPreferences preferences = c.getSharedPreferences("database",
                    Context.MODE_MULTI_PROCESS);
            // With nothing stored yet, ids 0 through 19 start enabled and slots 20 to 51 start
            // off.
            String strFormats = preferences.getString("codeformat",
                    "0/1/2/3/4/5/6/7/8/9/10/11/12/13/14/15/16/17/18/19");
            formats = parseFormats(strFormats);
            LicenseConfigUtils.logDebug("init format to " + strFormats);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveFormats(Context c) {
        try {
            String strFormats = serializeFormats(formats);
            LicenseConfigUtils.logDebug("update format to " + strFormats);
            SharedPreferences preferences = c.getSharedPreferences("database",
                    Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("codeformat", strFormats);
            // commit writes synchronously, so the value is stored before the enable or disable
            // call returns.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] parseFormats(String strFormats) {
        // Each non-empty piece is read as an index and its slot set to 1; empty pieces, as from a
        // leading slash, are skipped. A piece outside 0 to 51, or one that is not a number,
        // throws; loadFormats catches this but setFormats passes it to its caller.
        String[] strBuffer = strFormats.split("/");
        byte[] bFormats = new byte[52];
        if (strBuffer != null) {
            int i = 0;
            for (i = 0; i < strBuffer.length; i++) {
                if (!strBuffer[i].equals("")) {
                    bFormats[Integer.valueOf(strBuffer[i])] = 1;
                }
            }
        }

        return bFormats;
    }

    /**
     * Appends each slot holding 1 followed by a slash, so slots 0 and 5 give "0/5/"; the trailing
     * slash is harmless because split drops trailing empty pieces.
     */
    private String serializeFormats(byte[] bFormats) {
        StringBuffer strBuffer = new StringBuffer();
        int i = 0;
        for (i = 0; i < bFormats.length; i++) {
            if (bFormats[i] == 1) {
                strBuffer.append(i).append("/");
            }
        }
        return strBuffer.toString();
    }

}
