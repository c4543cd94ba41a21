/*
 * Reads and writes driver session values in a SecurePrefs store named after the app package,
 * unlocked with a fixed password and salt. Setters go through getPrefs, which creates the store on
 * first use, then put and save; getters only open an existing store. Failures never reach the
 * caller. Getters return null, or "-" for the driver name, and setters skip the write without
 * notice.
 */
package com.vallelia.cabhiredriver.utils;

import android.content.Context;

import com.secure.prefs.SecurePrefs;
import com.secure.prefs.SecurePrefsException;

public class SessionPrefs {

    private static String packageName = "com.vallelia.cabhiredriver";
    private static String password = "<PREFS_PASSWORD>";
    private Context context;

    public SessionPrefs(Context context) {
        this.context = context;
    }

    /**
     * Calls init with this object's context before each access. Creates the store on first use,
     * otherwise opens it, and unlocks it if it is locked. Only SecurePrefsException is caught and
     * turned into null; other runtime exceptions propagate.
     */
    private SecurePrefs getPrefs() {
        try {
            SecurePrefs.init(context);

            SecurePrefs prefs;
            if (!SecurePrefs.exists(packageName)) {
                prefs = SecurePrefs.create(packageName, password, "salt");
            } else {
                prefs = SecurePrefs.open(packageName);
            }

            if (prefs.isLocked()) {
                prefs.unlock(password, "salt");
            }

            return prefs;
        } catch (SecurePrefsException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any exception while opening, unlocking or reading returns null.
     */
    public String getMobileNo() {
        try {
            SecurePrefs.init(context);
            SecurePrefs prefs = SecurePrefs.open(packageName);
            if (prefs.isLocked()) {
                prefs.unlock(password, "salt");
            }
            return prefs.getString("mobileNo");
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * "-" comes back only when an exception is thrown; a successful read returns whatever the
     * store holds for driverName.
     */
    public String getDriverName() {
        String str = "-";
        try {
            SecurePrefs.init(context);
            SecurePrefs prefs = SecurePrefs.open(packageName);
            if (prefs.isLocked()) {
                prefs.unlock(password, "salt");
            }
            return prefs.getString("driverName");
        } catch (Exception e) {
            return str;
        }
    }


    /**
     * DesCipher builds its key from this value, so a null here makes its constructor fail.
     */
    public String getEncryptionKey() {
        try {
            SecurePrefs.init(context);
            SecurePrefs prefs = SecurePrefs.open(packageName);
            if (prefs.isLocked()) {
                prefs.unlock(password, "salt");
            }
            return prefs.getString("encryptionKey");
        } catch (Exception e) {
            return null;
        }
    }


    public String getSessionToken() {
        try {
            SecurePrefs.init(context);
            SecurePrefs prefs = SecurePrefs.open(packageName);
            if (prefs.isLocked()) {
                prefs.unlock(password, "salt");
            }
            return prefs.getString("sessionToken");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The write is skipped without notice when getPrefs returns null; save persists the value.
     */
    public void setCookie(String cookie) {
        SecurePrefs prefs = getPrefs();
        if (prefs != null) {
            prefs.putString("cookie", cookie);
            prefs.save();
        }
    }

    public void setDriverName(String name) {
        SecurePrefs prefs = getPrefs();
        if (prefs != null) {
            prefs.putString("driverName", name);
            prefs.save();
        }
    }

    /**
     * Stores a fixed value under encryptionKey instead of removing the entry, so later reads
     * return that value rather than null.
     */
    public void clearEncryptionKey() {
        SecurePrefs prefs = getPrefs();
        if (prefs != null) {
            prefs.putString("encryptionKey", "<DESEDE_KEY_AT_LEAST_24_BYTES>");
            prefs.save();
        }
    }

    public void setMobileNo(String mobile_number) {
        SecurePrefs prefs = getPrefs();
        if (prefs != null) {
            prefs.putString("mobileNo", mobile_number);
            prefs.save();
        }
    }

    public void setRefreshToken(String refreshToken) {
        SecurePrefs prefs = getPrefs();
        if (prefs != null) {
            prefs.putString("refreshToken", refreshToken);
            prefs.save();
        }
    }

    /**
     * Read back by getSessionToken, which RequestJson calls for each request body it builds.
     */
    public void setSessionToken(String token) {
        SecurePrefs prefs = getPrefs();
        if (prefs != null) {
            prefs.putString("sessionToken", token);
            prefs.save();
        }
    }

    public void saveTokenPath(String tokenPath) {
        SecurePrefs prefs = getPrefs();
        if (prefs != null) {
            prefs.putString("tokenPath", tokenPath);
            prefs.save();
        }
    }
}
