// Stand-in for com.secure.prefs.SecurePrefs (the SecurePrefs library isn't served here): named
// preference stores kept in SharedPreferences, their values encrypted with javax.crypto
// (AES/CBC, key derived from password and salt with PBKDF2WithHmacSHA1, or SHA-256 where PBKDF2 is
// missing). A stored verifier refuses a wrong password. A store opened with open() is locked until
// unlock(); puts are kept in memory until save().
package com.secure.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePrefs {

    private static final String FILE_PREFIX = "secure_prefs_";
    private static final String VERIFIER_KEY = "__verifier";
    private static final String VALUE_PREFIX = "v_";
    private static final String VERIFIER_TEXT = "secure-prefs-verifier";
    private static final int ITERATIONS = 2000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Context appContext;

    private final SharedPreferences store;
    private final Map<String, String> pending = new HashMap<>();
    private SecretKeySpec key;

    private SecurePrefs(SharedPreferences store, SecretKeySpec key) {
        this.store = store;
        this.key = key;
    }

    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static boolean exists(String name) {
        return file(name).contains(VERIFIER_KEY);
    }

    /** Makes a new, unlocked store; refuses a name that is already taken. */
    public static SecurePrefs create(String name, String password, String salt) throws SecurePrefsException {
        SharedPreferences store = file(name);
        if (store.contains(VERIFIER_KEY)) {
            throw new SecurePrefsException("secure prefs '" + name + "' already exist");
        }
        SecretKeySpec key = deriveKey(password, salt);
        store.edit().putString(VERIFIER_KEY, encrypt(key, VERIFIER_TEXT)).commit();
        return new SecurePrefs(store, key);
    }

    /** Opens an existing store, locked. */
    public static SecurePrefs open(String name) throws SecurePrefsException {
        SharedPreferences store = file(name);
        if (!store.contains(VERIFIER_KEY)) {
            throw new SecurePrefsException("secure prefs '" + name + "' don't exist");
        }
        return new SecurePrefs(store, null);
    }

    public synchronized boolean isLocked() {
        return key == null;
    }

    public synchronized void unlock(String password, String salt) throws SecurePrefsException {
        SecretKeySpec candidate = deriveKey(password, salt);
        String check;
        try {
            check = decrypt(candidate, store.getString(VERIFIER_KEY, ""));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            check = null;
        }
        if (!VERIFIER_TEXT.equals(check)) {
            throw new SecurePrefsException("wrong password");
        }
        key = candidate;
    }

    /** The value, or null when none is stored; unsaved puts are seen. */
    public synchronized String getString(String name) {
        checkUnlocked();
        if (pending.containsKey(name)) {
            return pending.get(name);
        }
        String stored = store.getString(VALUE_PREFIX + name, null);
        if (stored == null) {
            return null;
        }
        try {
            return decrypt(key, stored);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("secure prefs value '" + name + "' can't be read", e);
        }
    }

    /** A null value removes the entry at save(). */
    public synchronized void putString(String name, String value) {
        checkUnlocked();
        pending.put(name, value);
    }

    public synchronized void save() {
        checkUnlocked();
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            if (entry.getValue() == null) {
                editor.remove(VALUE_PREFIX + entry.getKey());
            } else {
                editor.putString(VALUE_PREFIX + entry.getKey(), encryptUnchecked(entry.getValue()));
            }
        }
        editor.commit();
        pending.clear();
    }

    private void checkUnlocked() {
        if (key == null) {
            throw new IllegalStateException("secure prefs are locked");
        }
    }

    private String encryptUnchecked(String value) {
        try {
            return encrypt(key, value);
        } catch (SecurePrefsException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static SharedPreferences file(String name) {
        Context context = appContext;
        if (context == null) {
            throw new IllegalStateException("SecurePrefs.init(Context) must be called first");
        }
        return context.getSharedPreferences(FILE_PREFIX + name, Context.MODE_PRIVATE);
    }

    private static SecretKeySpec deriveKey(String password, String salt) throws SecurePrefsException {
        if (password == null || salt == null) {
            throw new SecurePrefsException("password and salt are required");
        }
        byte[] saltBytes = salt.getBytes(StandardCharsets.UTF_8);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] bytes = factory.generateSecret(new PBEKeySpec(password.toCharArray(), saltBytes, ITERATIONS, 256)).getEncoded();
            return new SecretKeySpec(bytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(password.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                return new SecretKeySpec(digest.digest(saltBytes), "AES");
            } catch (NoSuchAlgorithmException e2) {
                throw new SecurePrefsException("no key derivation available", e2);
            }
        } catch (GeneralSecurityException e) {
            throw new SecurePrefsException("key derivation failed", e);
        }
    }

    private static String encrypt(SecretKeySpec key, String value) throws SecurePrefsException {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new SecurePrefsException("encryption failed", e);
        }
    }

    private static String decrypt(SecretKeySpec key, String stored) throws GeneralSecurityException {
        byte[] in = Base64.decode(stored, Base64.NO_WRAP);
        if (in.length < 32) {
            throw new GeneralSecurityException("value too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
