/*
 * Holds an access token, a refresh token and an expiry in seconds.
 */
package com.vallelia.cabhiredriver.trip;

public class TokenResponse {

    /**
     * The fields are package-private, so classes in this package can read them without the
     * getters.
     */
    String access_token;
    String refresh_token;
    /**
     * This is a primitive int, so it reads 0 until set and is never null.
     */
    int expires_in_sec;

    public String getAccess_token() {
        return access_token;
    }

    public int getExpires_in_sec() {
        return expires_in_sec;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setExpires_in_sec(int expires_in_sec) {
        this.expires_in_sec = expires_in_sec;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }
}
