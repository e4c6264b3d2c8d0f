/*
 * Encrypts a string with AES under a key made by appending the caller's secret to a fixed prefix,
 * and returns the ciphertext as hex text. encrypt gets the key bytes from buildKey, caches them in
 * static fields tied to the secret, runs aesEncrypt, and then toHex turns each output byte into
 * two characters through appendHexByte.
 */
package com.symefen.codelib.bean;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesHexCipher {
    /**
     * Key bytes from the last buildKey call, reused while the secret still equals keyCacheSecret;
     * both fields are static and shared by every caller.
     */
    private static byte[] keyCache = null;
    private static String keyCacheSecret = null;
    // Fixed part of the AES key; the caller's key is appended to it.
    static String keyPrefix = "KEY_PREFIX_PLACEHOLDER__";

    public static String encrypt(String secretkey, String input)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // Rebuilds only on first use or when the secret changes; a null secretkey throws
        // NullPointerException at equals.
        if (keyCache == null || !secretkey.equals(keyCacheSecret)) {
            keyCache = buildKey(secretkey);
            keyCacheSecret = secretkey;
        }
        // The plain text uses the platform default charset, as do the key bytes built in buildKey.
        byte[] b = aesEncrypt(keyCache, input.getBytes());

        return toHex(b);
    }

    private static byte[] buildKey(String secretkey) {
        secretkey = keyPrefix + secretkey;
        byte[] bb = secretkey.getBytes();
        return bb;
    }

    private static byte[] aesEncrypt(byte[] raw, byte[] clear)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // The raw bytes are used directly as key material, so prefix plus secret must encode to a
        // length AES accepts (16, 24 or 32 bytes) or init throws InvalidKeyException.
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);

        return encrypted;
    }

    public static String toHex(byte[] bs) {
        if (bs == null) {

            return "";
        } else {
            final char hexdigit[] = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57,
                    65, 66, 67, 68, 69, 70 };
            // Capacity is exactly two characters per input byte.
            StringBuffer stringbuffer = new StringBuffer(0x0 + 2 * bs.length);
            int i = 0;
            // The loop leaves only through the return once i reaches the length, so an empty array
            // gives an empty string, as null does.
            do {
                if (i >= bs.length)
                    return stringbuffer.toString();
                appendHexByte(stringbuffer, hexdigit, bs[i]);
                i++;
            } while (true);
        }
    }

    private static void appendHexByte(StringBuffer stringbuffer, char ac[],
                                      byte byte0) {
        // The shifted value is masked with 0xf because a negative byte sign-extends: byte -1
        // shifts to -1, masks to 15 for the high digit, and its low nibble is also 15.
        stringbuffer.append(ac[(byte0 >> 4) & 0xf]).append(
                ac[byte0 & 0xf]);
    }

}
