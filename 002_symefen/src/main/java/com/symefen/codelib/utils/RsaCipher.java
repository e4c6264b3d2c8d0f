/*
 * Performs RSA encryption and decryption in fixed-size chunks, using the BouncyCastle provider and
 * a Base64 PKCS#8 private key. The key used by encryptToBase64 and decryptBytes comes from
 * DecoderNative.nativeGetKey, or is an empty string when that returns null. encryptToBase64
 * returns single-line Base64 text and decryptBytes returns raw bytes. Both return null on any
 * failure.
 */
package com.symefen.codelib.utils;

import android.util.Base64;

import com.symefen.codesetting.hsm.hw.DecoderNative;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * RSA加解密
 */
public class RsaCipher {
    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b','c', 'd', 'e', 'f' };

    /**
     * @return RSA私鈅
     */
    private static String getNativeKey() {
        String rsaKey = new DecoderNative().nativeGetKey();
        if (rsaKey != null) {
            return rsaKey;
        } else {
            return "";
        }
    }

    /**
     * RSA私鈅加密
     *
     * @param data       加密数据
     * @param privateKey 私鈅
     * @return 加密后的数据
     * @throws Exception 异常
     */
    public static byte[] rsaEncrypt(byte[] data, String privateKey) throws Exception {
        byte[] output = null;
        byte[] keyBytes = Base64.decode(privateKey, Base64.DEFAULT);

        // 1、取得私鈅
        // BouncyCastle 私鈅生成
        PKCS8EncodedKeySpec pkcKey = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
        PrivateKey priKey = keyFactory.generatePrivate(pkcKey);

        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm(), new BouncyCastleProvider());
        cipher.init(Cipher.ENCRYPT_MODE, priKey);
        int blockSize = 64;
        for (int i = 0; i < data.length; i = i + blockSize) {
            byte[] temp = ArrayUtils.subarray(data, i, i + blockSize);
            output = ArrayUtils.addAll(output, cipher.doFinal(temp));
        }

        return output;
    }

    /**
     * Decrypts 128-byte chunks one by one and concatenates the plaintexts. This lets ciphertext
     * built from concatenated blocks be split back into those blocks. Empty input returns null.
     */
    public static byte[] rsaDecrypt(byte[] data, String privateKey) throws Exception {
        byte[] output = null;
        byte[] keyBytes = Base64.decode(privateKey, Base64.DEFAULT);
        // 1、取得私鈅
        // BouncyCastle 私鈅生成
        PKCS8EncodedKeySpec pkcKey = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA", new BouncyCastleProvider());
        PrivateKey priKey = keyFactory.generatePrivate(pkcKey);

        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm(), new BouncyCastleProvider());
        cipher.init(Cipher.DECRYPT_MODE, priKey);
        int blockSize = 128;
        for (int i = 0; i < data.length; i = i + blockSize) {
            byte[] temp = ArrayUtils.subarray(data, i, i + blockSize);
            output = ArrayUtils.addAll(output, cipher.doFinal(temp));
        }
        return output;
    }

    /**
     * Base64转码
     *
     * @param input 出参
     * @return 返回base64转码后字符串
     * @throws Exception
     */
    public static String base64Encode(byte[] input) throws Exception {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    /**
     * Base64.DEFAULT breaks long output into lines, so every carriage return and line feed is
     * stripped to give one line. The input is converted with the platform default charset. Any
     * exception prints its message and returns null.
     */
    public static String encryptToBase64(String origStr){
        String encryptStr = null;
        try {
            String key = getNativeKey();
            encryptStr = RsaCipher.base64Encode(RsaCipher.rsaEncrypt(origStr.getBytes(), key));
            Pattern p = Pattern.compile("\r|\n");
            Matcher m = p.matcher(encryptStr);
            encryptStr = m.replaceAll("");
        } catch (Exception e) {
            System.err.println(e.getMessage());
            return null;
        }
        return encryptStr;
    }

    /**
     * Exceptions give null. The log only records whether the decrypted result is null.
     */
    public static byte[] decryptBytes(byte[] bytes){
        byte[] encryptStr = null;
        try {
            encryptStr = RsaCipher.rsaDecrypt(bytes,RsaCipher.getNativeKey());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if(encryptStr == null) {
            LicenseConfigUtils.logInfo("encryptStr is null ");
        }else{
            LicenseConfigUtils.logInfo("encryptStr is not null ");
        }
        return encryptStr;
    }
}
