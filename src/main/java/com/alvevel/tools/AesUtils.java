/*
 * Encrypts and decrypts text with AES in CBC mode, building a fresh cipher from the given key and
 * IV on each call; errors such as a bad key length or wrong padding reach the caller as
 * exceptions.
 */
package com.alvevel.tools;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding for the server payloads. Cipher text is Base64 without line breaks, plain
 * text is UTF-8.
 */
public class AesUtils {

    public static String encrypt(String plain, byte[] key, byte[] iv) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain.getBytes("UTF-8"));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String decrypt(String cipherText, byte[] key, byte[] iv) throws Exception {
        // DEFAULT decoding also accepts Base64 that holds line breaks, so decrypt reads more than
        // encrypt writes.
        byte[] data = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(data, "UTF-8");
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
