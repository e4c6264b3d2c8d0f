package com.symefen.codelib.license;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.symefen.codelib.bean.AesHexCipher;
import com.symefen.codelib.bean.GetLicInfo;
import com.symefen.codelib.bean.GetLicResult;
import com.symefen.codelib.bean.LoginInfo;
import com.symefen.codelib.bean.LoginResult;
import com.symefen.codelib.bean.RegResult;
import com.symefen.codelib.bean.RegisterInfo;
import com.symefen.codelib.bean.ValidateResult;
import com.symefen.codelib.bean.ValueInfo;
import com.symefen.codelib.bean.TlvWriter;
import com.symefen.codelib.utils.LicenseConfigUtils;
import com.symefen.codelib.utils.LicenseHelper;
import com.symefen.codelib.utils.LicenseManager;
import com.symefen.codelib.utils.RsaCipher;
import com.symefen.codesetting.hsm.hw.DecoderNative;

import java.security.MessageDigest;

public class LicenseApi {

    private LicenseManager deviceInfo;
    private DecoderNative decoder = new DecoderNative();
    private static Context appContext;

    public LicenseApi(Context context) {
        setContext(context);
        deviceInfo = LicenseManager.getInstance(context);
    }

    private void setContext(Context context) {
        appContext = context;
    }

    private String toJson2(Object obj){
        Gson gson = new Gson();
        String message = gson.toJson(obj);
        LicenseConfigUtils.logDebug("request json : " + message.length() + " chars");

        return  message ;
    }

    private String buildRegisterValue() {

        try {
            TlvWriter data = new TlvWriter();

            String model = android.os.Build.MANUFACTURER;
            String name = android.os.Build.MODEL;
            String id = deviceInfo.computeAndroidId();
            String serialNumber = LicenseHelper.getSerialNumber();
            String wifiMacAddress = deviceInfo.getSerial();
            String pkg = appContext.getPackageName();
            String secret = decoder.getSecret();


            String macAddress = deviceInfo.getMac();

            LicenseConfigUtils.logDebug("mac " + macAddress + " id: " + id);
            LicenseConfigUtils.logDebug("s " + serialNumber + " i: " + wifiMacAddress + " m " + name);


            data.setCmdTag((short) 16, model.getBytes().length, model.getBytes());
            data.setCmdTag((short) 17, name.getBytes().length, name.getBytes());
            data.setCmdTag((short) 18, macAddress.getBytes().length, macAddress.getBytes());
            data.setCmdTag((short) 19, id.getBytes().length, id.getBytes());
            data.setCmdTag((short) 20, serialNumber.getBytes().length, serialNumber.getBytes());
            data.setCmdTag((short) 21, wifiMacAddress.getBytes().length, wifiMacAddress.getBytes());
            data.setCmdTag((short) 23, pkg.getBytes().length, pkg.getBytes());
            data.setCmdTag((short) 24, secret.getBytes().length, secret.getBytes());

            byte[] sData = new byte[1024];
            int[] codeLen = new int[2];
            if (decoder.encode(data.getCmdTags(), data.getCmdTags().length, sData, codeLen) != 0) {
                return "encodeerror";
            }

            byte[] sData2 = new byte[codeLen[0]];

            System.arraycopy(sData, 0, sData2, 0 , codeLen[0]);
            return Base64.encodeToString(sData2, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    private String buildValidateValue() {
        String value = "";
        try {
            TlvWriter data = new TlvWriter();

            String model = android.os.Build.MANUFACTURER;
            String name = android.os.Build.MODEL;
            String id = deviceInfo.computeAndroidId();
            String serialNumber = LicenseHelper.getSerialNumber();
            String wifiMacAddress = deviceInfo.getSerial();
            String pkg = appContext.getPackageName();
            String secret = decoder.getSecret();
            String macAddress = deviceInfo.getMac();
            String os_ver = "90";

            LicenseConfigUtils.logDebug("mac " + macAddress + " id: " + id);

            data.setCmdTag((short) 16, model.getBytes().length, model.getBytes());
            data.setCmdTag((short) 17, name.getBytes().length, name.getBytes());
            data.setCmdTag((short) 18, macAddress.getBytes().length, macAddress.getBytes());
            data.setCmdTag((short) 19, id.getBytes().length, id.getBytes());
            data.setCmdTag((short) 20, serialNumber.getBytes().length, serialNumber.getBytes());
            data.setCmdTag((short) 21, wifiMacAddress.getBytes().length, wifiMacAddress.getBytes());
            data.setCmdTag((short) 23, pkg.getBytes().length, pkg.getBytes());
            data.setCmdTag((short) 24, secret.getBytes().length, secret.getBytes());
            data.setCmdTag((short) 25, os_ver.getBytes().length, os_ver.getBytes());


            byte[] sData = new byte[1024];
            int[] codeLen = new int[2];
            decoder.encode(data.getCmdTags(), data.getCmdTags().length, sData, codeLen);

            byte[] sData2 = new byte[codeLen[0]];

            System.arraycopy(sData, 0, sData2, 0 , codeLen[0]);
            value = Base64.encodeToString(sData2, Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
            value = e.getMessage();

        }

        return value;
    }

    private String getAaidBase64() {
        DecoderNative decoder = new DecoderNative();
        byte[] rawAaid = new byte[16];
        decoder.getAAID(rawAaid);
        String aaid = Base64.encodeToString(rawAaid, Base64.DEFAULT);
        return aaid;
    }

    private String md5Hex(String message) {
        String digest = null;
        try {
            digest = new String(message);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(digest.getBytes());

            digest = AesHexCipher.toHex(hash);

        } catch (Exception e) {
        }
        return digest;
    }


    String buildLoginRequest() {
        try {
            LoginInfo loginInfo = new LoginInfo() ;
            TlvWriter data = new TlvWriter();

            String android_id = deviceInfo.computeAndroidId();
            String macAddress = deviceInfo.getMac();

            if (android_id == null) {
                LicenseConfigUtils.logError("dvid is null");
                android_id = "null";
            } else if (macAddress == null) {
                LicenseConfigUtils.logError("mac is null");
                macAddress = "null";
            }

            data.setCmdTag((short) 18, macAddress.getBytes().length, macAddress.getBytes());
            data.setCmdTag((short) 19, android_id.getBytes().length, android_id.getBytes());

            String base64 = Base64.encodeToString(data.getCmdTags(), Base64.DEFAULT);


            String pkg = appContext.getPackageName();
            String md5hexstr = md5Hex(pkg);
            // client secret: MD5 hex of the package name followed by a hash derived from it
                int token = (((md5hexstr.hashCode() % 10) >> 2) % 10) >> 3;

            String secret = AesHexCipher.encrypt("AES_KEY_PLACEHOLDER", md5hexstr + (md5hexstr + token).hashCode());
            String client_id = AesHexCipher.encrypt("AES_KEY_PLACEHOLDER", pkg);
            String vendorInfo = AesHexCipher.encrypt("AES_KEY_PLACEHOLDER", base64);

            loginInfo.setClientId(client_id);
            loginInfo.setClientSecret(secret);
            loginInfo.setVendorInfo(vendorInfo);

            String request = toJson2(loginInfo);

            return request;

        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    String buildRegisterRequest(String sessionToken) {
        RegisterInfo regInfo = new RegisterInfo();

        regInfo.setAAID(getAaidBase64());
        regInfo.setValue(buildRegisterValue());
        regInfo.setToken(sessionToken);

        String request = toJson2(regInfo);

        return request;
    }

    String buildValidateRequest(String sessionToken) {
        RegisterInfo regInfo = new RegisterInfo();

        regInfo.setAAID(getAaidBase64());
        regInfo.setValue(buildValidateValue());
        regInfo.setToken(sessionToken);

        String request = toJson2(regInfo);

        return request;
    }

    String buildLicRequest(Context context) {
        GetLicInfo getLicense = new GetLicInfo();
        ValueInfo info = new ValueInfo();

        info.setAccessIdKey(decoder.nativeGetAccessIdKey());
        info.setMac(deviceInfo.getMac());
        info.setAndroidId(deviceInfo.computeAndroidId());

        String valueInfo = toJson2(info);
        String encrypted = RsaCipher.encryptToBase64(valueInfo);

        getLicense.setValue(encrypted);
        getLicense.setAccessId(decoder.nativeGetAccessId());
        getLicense.setPlatform("android");

        String request = toJson2(getLicense);

        return request;
    }

    RegResult parseRegResult(String jsonData) {

        Gson gson = new Gson();
        RegResult res = new RegResult();

        res = gson.fromJson(jsonData, RegResult.class);
        return res;
    }

    ValidateResult parseValidateResult(String jsonData) {

        Gson gson = new Gson();
        ValidateResult res = new ValidateResult();

        res = gson.fromJson(jsonData, ValidateResult.class);
        return res;
    }

    LoginResult parseLoginResult(String jsonData) {

        Gson gson = new Gson();
        LoginResult res = new LoginResult();

        res = gson.fromJson(jsonData, LoginResult.class);
        return res;
    }

    GetLicResult parseGetLicResult(String jsonData) {

        Gson gson = new Gson();
        GetLicResult res = new GetLicResult();

        res = gson.fromJson(jsonData, GetLicResult.class);
        return res;
    }
}
