/*
 * Appends an HMAC-SHA1 signature to a URL, keyed by a URL-safe Base64 secret from the string
 * resources. The key is converted to the standard Base64 alphabet before decoding, and the
 * signature is converted back to URL-safe form.
 */
package com.vallelia.cabhiredriver.utils;

import android.content.Context;
import android.util.Base64;

import com.vallelia.cabhiredriver.R;

import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

    private byte[] getSigningKey(Context context) {
        String signkey = context.getString(R.string.api_cryptographic_key);
        signkey = signkey.replace('-', '+');
        signkey = signkey.replace('_', '/');
        return Base64.decode(signkey, Base64.DEFAULT);
    }

    public String signUrl(Context context, URL url) throws InvalidKeyException,
            NoSuchAlgorithmException {

        String algorithm = "HmacSHA1";
        byte[] baSigKey = this.getSigningKey(context);

        // Only the path and query are signed. For path /a/b with query x=1, the signed text is
        // /a/b?x=1 and the result ends /a/b?x=1&signature=...; without a query it ends
        // /a/b?signature=....
        String newurl = url.getQuery() == null ? url.getPath() : url.getPath() + "?" + url.getQuery();

        SecretKey key = new SecretKeySpec(baSigKey, algorithm);

        Mac sha1 = Mac.getInstance(algorithm);
        sha1.init(key);


        byte[] macDigest = sha1.doFinal(newurl.getBytes());

        // NO_WRAP keeps the signature on one line, so it can sit inside the query string.
        String macStr = Base64.encodeToString(macDigest, Base64.NO_WRAP);

        macStr = macStr.replace('+', '-');
        macStr = macStr.replace('/', '_');

        return url.getProtocol() + "://" + url.getHost() + newurl + (url.getQuery() == null ? "?" : "&") + "signature=" + macStr;
    }
}
