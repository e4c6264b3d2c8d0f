/*
 * Builds the JSON bodies that PostUtils posts and uses Gson to turn the replies into result beans.
 * Device details are packed as tag-length-value records. For registration and license requests
 * they pass through DecoderNative.encode and are then Base64-encoded. For the login request they
 * are Base64-encoded and then encrypted with AesHexCipher. The constructor initialises the
 * DeviceIds singleton with the context before any request is built.
 */
package com.symefen.codelib.net;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.symefen.codelib.util.DeviceIds;
import com.symefen.codelib.util.LicenseManager;
import com.symefen.codelib.util.Logger;
import com.symefen.codelib.bean.ActivationResult;
import com.symefen.codelib.bean.AesHexCipher;
import com.symefen.codelib.bean.LoginInfo;
import com.symefen.codelib.bean.LoginResult;
import com.symefen.codelib.bean.RegResult;
import com.symefen.codelib.bean.RegisterInfo;
import com.symefen.codelib.bean.TlvWriter;
import com.symefen.codesetting.hsm.hw.DecoderNative;

import java.security.MessageDigest;

public class RequestBuilder {

    /**
     * Static and replaced by each new instance; every request takes its package name from it.
     */
    private static Context appContext;
    private DecoderNative decoder;
    private DeviceIds deviceInfo;


    public RequestBuilder(Context context) {
        decoder = new DecoderNative();
        setContext(context);
        deviceInfo = DeviceIds.getInstance();
        deviceInfo.init(appContext);
    }

    private void setContext(Context context) {
        appContext = context;
    }

    /**
     * Logs only the length, not the body, which carries device identifiers.
     */
    private String toJson2(Object t) {
        Gson gson = new Gson();
        String result = gson.toJson(t);
        Logger.logDebug("request json length : " + result.length());
        return result;
    }



    /**
     * Packs manufacturer, model, MAC, device id, serial, IMEI, package name and the native secret
     * under tags 16 to 21, 23 and 24, and DecoderNative encodes them into a 1024-byte buffer. On
     * success the first resultLen[0] bytes are Base64-encoded. A non-zero return gives
     * "encodeerror" and an exception gives its message, and either string becomes the request
     * value.
     */
    private String buildActivateRequest() {
        try {
            TlvWriter tlvWriter = new TlvWriter();
            String m = Build.MANUFACTURER;
            String p = Build.MODEL;
            String packageName = appContext.getPackageName();
            String i = DeviceIds.getImei();
            String e = DeviceIds.buildAndroidId();
            String s = LicenseManager.getSerialNumber();
            String id = decoder.getSecret();
            String mac = DeviceIds.getMacAddress();
            Logger.logDebug("mac " + mac + " id: " + e);
            Logger.logDebug("s " + s + " i: " + i + " m " + m);

            // Each length is the byte count in the platform default charset, so it matches the
            // bytes written.
            tlvWriter.add((short) 16, m.getBytes().length, m.getBytes());
            tlvWriter.add((short) 17, p.getBytes().length, p.getBytes());
            tlvWriter.add((short) 18, mac.getBytes().length, mac.getBytes());
            tlvWriter.add((short) 19, e.getBytes().length, e.getBytes());
            tlvWriter.add((short) 20, s.getBytes().length, s.getBytes());
            tlvWriter.add((short) 21, i.getBytes().length, i.getBytes());
            tlvWriter.add((short) 23, packageName.getBytes().length, packageName.getBytes());
            tlvWriter.add((short) 24, id.getBytes().length, id.getBytes());

            byte[] rets = new byte[1024];
            int[] resultLen = new int[2];
            int ret = decoder.encode(tlvWriter.toByteArray(), tlvWriter.toByteArray().length, rets, resultLen);

            byte[] retArr;
            if (ret == 0) {
                retArr = new byte[resultLen[0]];
                System.arraycopy(rets, 0, retArr, 0, resultLen[0]);
            } else {
                return "encodeerror";
            }

            return Base64.encodeToString(retArr, Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    /**
     * Same records as buildActivateRequest plus tag 25 holding valStr; encode sets resultLen[0],
     * which decides how many bytes are copied.
     */
    private String buildValidateRequest() {
        try {
            TlvWriter tlvWriter = new TlvWriter();
            String m = Build.MANUFACTURER;
            String p = Build.MODEL;
            String packageName = appContext.getPackageName();
            String i = DeviceIds.getImei();
            String e = DeviceIds.buildAndroidId();

            String s = LicenseManager.getSerialNumber();
            String id = decoder.getSecret();
            String mac = DeviceIds.getMacAddress();
            String valStr = "90";

            Logger.logDebug("mac " + mac + " id: " + e);

            tlvWriter.add((short) 16, m.getBytes().length, m.getBytes());
            tlvWriter.add((short) 17, p.getBytes().length, p.getBytes());
            tlvWriter.add((short) 18, mac.getBytes().length, mac.getBytes());
            tlvWriter.add((short) 19, e.getBytes().length, e.getBytes());
            tlvWriter.add((short) 20, s.getBytes().length, s.getBytes());
            tlvWriter.add((short) 21, i.getBytes().length, i.getBytes());
            tlvWriter.add((short) 23, packageName.getBytes().length, packageName.getBytes());
            tlvWriter.add((short) 24, id.getBytes().length, id.getBytes());
            tlvWriter.add((short) 25, valStr.getBytes().length, valStr.getBytes());

            byte[] rets = new byte[1024];
            int[] resultLen = new int[2];
            decoder.encode(tlvWriter.toByteArray(), tlvWriter.toByteArray().length, rets, resultLen);

            byte[] retArr = new byte[resultLen[0]];
            System.arraycopy(rets, 0, retArr, 0, resultLen[0]);

            return Base64.encodeToString(retArr, Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    /**
     * Native code fills a 16-byte id, which is Base64-encoded with DEFAULT flags, so the string
     * ends in a line break.
     */
    private String getAaid() {
        DecoderNative decoderNative = new DecoderNative();
        byte[] id = new byte[16];
        decoderNative.getAAID(id);
        return Base64.encodeToString(id, Base64.DEFAULT);
    }

    /**
     * Returns the hex form of the MD5 digest of str's default-charset bytes.
     */
    private String md5(String str) {
        String ret = null;
        try {
            ret = new String(str);
            byte[] hash = MessageDigest.getInstance("MD5").digest(ret.getBytes());
            ret = AesHexCipher.toHex(hash);
        } catch (Exception ex) {
        }

        return ret;
    }


    /**
     * Only the MAC and device id go into this TLV, as tags 18 and 19. Their Base64 form and the
     * package name are each encrypted with the same key.
     */
    String buildLoginRequest() {
        try {
            LoginInfo loginInfo = new LoginInfo();

            TlvWriter tlvWriter = new TlvWriter();

            String e = DeviceIds.buildAndroidId();
            String mac = DeviceIds.getMacAddress();
            // A null value becomes the text "null", so getBytes cannot throw and the record is
            // still written.
            if (e == null) {
                Logger.logError("dvid is null");
                e = "null";
            }
            if (mac == null) {
                Logger.logError("mac is null");
                mac = "null";
            }

            tlvWriter.add((short) 18, mac.getBytes().length, mac.getBytes());
            tlvWriter.add((short) 19, e.getBytes().length, e.getBytes());
            String dinfo = Base64.encodeToString(tlvWriter.toByteArray(), Base64.DEFAULT);

            String packageName = appContext.getPackageName();
            String tmpKey = md5(packageName);
            // the client secret is the MD5 of the package name followed by a hash derived from it
            int salt = ((tmpKey.hashCode() % 10) >> 2) % 10 >> 3;
            String encryKey = "YOUR_ENCRYPTION_KEY";
            // The secret text is tmpKey followed by the decimal hashCode of tmpKey with salt
            // appended, e.g. tmpKey + "0".
            String clientKey = AesHexCipher.encrypt(encryKey, tmpKey + (tmpKey + salt).hashCode());
            String clientId = AesHexCipher.encrypt(encryKey, appContext.getPackageName());
            String vinfo = AesHexCipher.encrypt(encryKey, dinfo);
            loginInfo.setClientId(clientId);
            loginInfo.setClientSecret(clientKey);
            loginInfo.setVendorInfo(vinfo);

            return toJson2(loginInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex.getMessage();
        }
    }

    /**
     * Carries the token, the native id and the encoded activation TLV; PostUtils posts it to
     * validatePath.
     */
    String buildRegisterRequest(String token) {
        RegisterInfo info = new RegisterInfo();
        info.setAAID(getAaid());
        info.setValue(buildActivateRequest());
        info.setToken(token);
        return toJson2(info);
    }

    /**
     * Same shape as the register request but carries the validate TLV with tag 25; PostUtils posts
     * it to registerPath.
     */
    String buildLicenseRequest(String token) {
        RegisterInfo info = new RegisterInfo();
        info.setAAID(getAaid());
        info.setValue(buildValidateRequest());
        info.setToken(token);
        return toJson2(info);
    }

    /**
     * Gson's result replaces the bean created first, so the caller gets whatever fromJson produces
     * for the body.
     */
    RegResult parseRegResult(String json) {
        Gson gson = new Gson();
        RegResult validResult = new RegResult();
        validResult = gson.fromJson(json, RegResult.class);
        return validResult;
    }

    ActivationResult parseLicenseResult(String json) {
        Gson gson = new Gson();
        ActivationResult license = new ActivationResult();
        license = gson.fromJson(json, ActivationResult.class);
        return license;
    }

    LoginResult parseLoginResult(String json){
        Gson gson=new Gson();
        LoginResult loginResult=new LoginResult();
        loginResult=gson.fromJson(json,LoginResult.class);
        return loginResult;
    }
}
