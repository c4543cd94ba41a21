/*
 * Sends the app's HTTP requests over HttpURLConnection and hands replies back as UTF-8 strings.
 * Each public method builds a URL, and open() sends it through target() and sets the timeouts.
 * exchange() writes an optional body, reads the reply through read() and always disconnects. Most
 * entry points catch IOException, log it and return its toString(), so callers must tell a failure
 * from a reply by its text. The encrypted variant wraps exchange() with DesCipher, and the upload
 * builds its own multipart body and returns only the status code.
 */
package com.vallelia.cabhiredriver.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP calls of WebDataServiceImpl and the tasks, on HttpURLConnection. A failed call gives the
 * exception's text (e.g. "java.net.ConnectException: ..."), which the callers test for
 * "Exception"; an error status with a body (e.g. 401 with the session-expired JSON) gives that body.
 * When the system property cabhire.server is set (e.g. http://127.0.0.1:8765) every request goes to
 * that address with the URL's path and query; unset, the URL goes out as written.
 */
public class HttpHelper {

    /**
     * Both values are in milliseconds: 15 s to connect and 30 s for each read. open() applies them
     * to every connection, so a silent server ends as a timeout exception's text instead of a
     * hang.
     */
    private static final int CONNECT_TIMEOUT = 15000, READ_TIMEOUT = 30000;
    /**
     * Separates the multipart parts written by writeField() and uploadImage(). The same value goes
     * into the Content-Type header, and the parts only parse if it never occurs inside a field
     * value or the PNG data.
     */
    private static final String BOUNDARY = "----CabHireDriverBoundary7d93a1";

    static URL target(URL url) throws IOException {
        String server = System.getProperty("cabhire.server");
        // A missing property and a whitespace-only one both count as unset.
        if (server == null || server.trim().length() == 0) return url;
        return new URL(server.trim().replaceAll("/+$", "") + url.getFile());
    }

    private static HttpURLConnection open(URL url, String method) throws IOException {
        // Every request type, uploads and encrypted posts included, passes through here and so
        // follows cabhire.server.
        HttpURLConnection connection = (HttpURLConnection) target(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Collects the whole stream in 4 KB chunks and decodes it as UTF-8 only at the end, so a
     * multibyte character split across two chunks stays intact. The stream is closed even when a
     * read fails.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Sends body (may be null) and reads the answer; an error status gives its body, or throws without one. */
    private static String exchange(HttpURLConnection connection, byte[] body) throws IOException {
        try {
            // GET calls pass null and write nothing; only a present body turns on output.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            try {
                // getInputStream() throws for an error status, which moves control to the branch
                // below.
                return read(connection.getInputStream());
            } catch (IOException e) {
                // The error stream may be null when the server sent no body, which is treated like
                // an empty body.
                InputStream error = connection.getErrorStream();
                String reply = error == null ? "" : read(error);
                // With a blank or missing body the original exception reaches the caller, whose
                // catch turns it into text. A non-blank error body is returned just like a
                // success, and the status appears only in the log.
                if (reply.trim().length() == 0) throw e;
                Log.e("dkd", "dkd HttpHelper status " + connection.getResponseCode() + " " + connection.getURL());
                return reply;
            }
        } finally {
            // Runs after a success, an error body or an exception alike.
            connection.disconnect();
        }
    }

    /**
     * Shared by all three GET entry points. A bodiless error status, a timeout and a refused
     * connection all come back as the exception's text.
     */
    private static String get(URL url) {
        try {
            return exchange(open(url, "GET"), null);
        } catch (IOException e) {
            Log.e("dkd", "dkd HttpHelper GET " + e);
            return e.toString();
        }
    }

    /**
     * Every POST sets Accept to JSON and encodes the body as UTF-8. The Authorization header is
     * added only when a token is given.
     */
    private static String post(String url, String contentType, String body, String bearerToken) {
        try {
            HttpURLConnection connection = open(new URL(url), "POST");
            connection.setRequestProperty("Content-Type", contentType);
            connection.setRequestProperty("Accept", "application/json");
            if (bearerToken != null) connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            return exchange(connection, body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("dkd", "dkd HttpHelper POST " + e);
            return e.toString();
        }
    }

    /**
     * The URL is built before get() is called, so a malformed string throws out of this method
     * instead of coming back as text.
     */
    public static String fetchUrl(String url) throws IOException {
        return get(new URL(url));
    }

    /**
     * Does the same as fetchPlain(): a plain GET of an already-built URL.
     */
    public static String getForm(URL url) {
        return get(url);
    }

    public static String fetchPlain(URL url) {
        return get(url);
    }

    /**
     * formQuery is sent as it stands, so it must already be URL-encoded.
     */
    public static String postFeedbackVersion(Context context, String url, String formQuery) {
        return post(url, "application/x-www-form-urlencoded", formQuery, null);
    }

    public static String postJson(Context context, String url, String json) {
        return post(url, "application/json; charset=utf-8", json, null);
    }

    public static String postJsonWithBearer(Context context, String url, String json, String bearerToken) {
        return post(url, "application/json; charset=utf-8", json, bearerToken);
    }

    /**
     * The JSON goes DESede-encrypted (DesCipher, with the key SessionPrefs holds) and Base64 text;
     * the answer is decrypted the same way. An answer that does not decrypt is returned as it came.
     */
    public static String postEncryptedText(Context context, String url, String json) throws Exception {
        // The catch below handles only IOException, so anything else thrown by DesCipher reaches
        // the caller.
        DesCipher cipher = new DesCipher(context);
        try {
            HttpURLConnection connection = open(new URL(url), "POST");
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            String reply = exchange(connection, cipher.encrypt(json).getBytes(StandardCharsets.UTF_8));
            // The reply is trimmed before decrypting. When decrypt gives null, the raw reply is
            // returned instead, so a plain error body or exception text from exchange() stays
            // readable.
            String plain = cipher.decrypt(reply.trim());
            return plain != null ? plain : reply;
        } catch (IOException e) {
            Log.e("dkd", "dkd HttpHelper encrypted POST " + e);
            return e.toString();
        }
    }

    /**
     * Multipart form: travelId, token and the bitmap as a PNG file. Returns the HTTP status as text
     * ("200" when stored).
     */
    public static String uploadImage(Context context, String url, Bitmap image, String travelId, String token) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // For lossless PNG the quality argument has no effect.
            image.compress(Bitmap.CompressFormat.PNG, 100, png);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // The text fields come first, then the file part, named after travelId with ".png"
            // added.
            writeField(body, "travelId", travelId);
            writeField(body, "token", token);
            body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + travelId + ".png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(png.toByteArray());
            // The closing delimiter is the boundary followed by two dashes; it marks the end of
            // the last part.
            body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));

            HttpURLConnection connection = open(new URL(url), "POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            connection.setDoOutput(true);
            try {
                OutputStream out = connection.getOutputStream();
                out.write(body.toByteArray());
                out.close();
                // Only the status code is read and the body is not read, so an error status comes
                // back as its number alone, for example "500".
                return String.valueOf(connection.getResponseCode());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e("dkd", "dkd HttpHelper upload " + e);
            return e.toString();
        }
    }

    /**
     * Writes one text part: delimiter, header, blank line, the raw value and a CRLF. The value is
     * not escaped.
     */
    private static void writeField(ByteArrayOutputStream body, String name, String value) throws IOException {
        body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes(StandardCharsets.UTF_8));
    }
}
