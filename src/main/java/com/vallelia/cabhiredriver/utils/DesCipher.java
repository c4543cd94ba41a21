/*
 * Encrypts and decrypts strings with Triple DES, using the encryptionKey held in SessionPrefs, and
 * exchanges ciphertext as Base64 text. The key, key factory and Cipher are built once in the
 * constructor. Each call then re-initialises that one shared Cipher in its own mode, so a single
 * instance must not be used from two threads at once.
 */
package com.vallelia.cabhiredriver.utils;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class DesCipher {

    private String keyString, algorithm;
    byte[] keyBytes;
    private KeySpec keySpec;
    private SecretKeyFactory keyFactory;
    private Cipher cipher;
    SecretKey secretKey;

    public DesCipher(Context context) throws UnsupportedEncodingException,
            InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {

        SessionPrefs pref = new SessionPrefs(context);
        this.keyString = pref.getEncryptionKey();
        algorithm = "DESede";
        // DESedeKeySpec needs at least 24 key bytes and uses the first 24. A shorter key throws
        // InvalidKeyException, and a null key throws NullPointerException here.
        keyBytes = keyString.getBytes("UTF8");
        keySpec = new DESedeKeySpec(keyBytes);
        keyFactory = SecretKeyFactory.getInstance(algorithm);
        // No mode or padding is named, so the provider's defaults for DESede apply.
        cipher = Cipher.getInstance(algorithm);
        secretKey = keyFactory.generateSecret(keySpec);
    }

    /**
     * Decodes the Base64 text, decrypts it, and builds the plaintext with the platform default
     * charset. Any failure, such as bad Base64, a wrong key or bad padding, returns null.
     */
    public String decrypt(String textString) {
        String decryptedvalue = null;
        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] textBytes = textString.getBytes();
            byte[] textEncrypted = Base64.decode(textBytes, Base64.DEFAULT);
            byte[] decryption = cipher.doFinal(textEncrypted);
            decryptedvalue = new String(decryption);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedvalue;
    }

    /**
     * Base64.DEFAULT wraps lines and appends a newline, so the result ends with a line break; any
     * failure returns null.
     */
    public String encrypt(String textString) {

        String encryptedValue = null;
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] textBytes = textString.getBytes("UTF8");
            byte[] encryption = cipher.doFinal(textBytes);
            encryptedValue = Base64.encodeToString(encryption, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedValue;
    }
}
