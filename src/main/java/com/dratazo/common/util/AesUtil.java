/*
 * Encrypts bytes with AES in CBC mode with PKCS5 padding, using a 16-character key string and a
 * fixed IV, and offers a string variant that returns the ciphertext as lowercase hex.
 */
package com.dratazo.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    public static String encryptHex(String string, String key) {
        String retval = null;
        // Any key that is not exactly 16 characters makes the method return null without
        // encrypting.
        if (key != null && key.length() == 16) {
            byte[] keybyte = encrypt(string.getBytes(), key);
            // The width is twice the byte count, so leading zero bytes survive as zeros: 16 bytes
            // give the format "%032x" and always produce 32 hex digits.
            retval = String.format("%0" + keybyte.length * 2 + "x", new java.math.BigInteger(1, keybyte)).toLowerCase();
        }
        return retval;
    }

    public static byte[] encrypt(byte[] source, String key) {
        byte[] ret = null;
        if (key != null && key.length() == 16) {
            try {
                byte[] keyBytes = key.getBytes();
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
                // The IV is the same on every call, so equal plaintext under the same key always
                // gives equal ciphertext.
                IvParameterSpec paramSpec = new IvParameterSpec("0102030405060708"
                        .getBytes());
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec, paramSpec);
                ret = cipher.doFinal(source);
            } catch (Exception e) {
                Logger.error("AESUtil", "encrypt", e);
            }
        }
        return ret;
    }
}
