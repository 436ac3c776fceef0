/*
 * Makes blocking HTTP GET and form POST requests with HttpURLConnection and returns the body as a
 * UTF-8 string. Both paths share readResponse, which turns any status of 400 or more into an
 * unchecked HTTPException carrying that status, while transport failures stay IOExceptions. Each
 * connection is disconnected in a finally block, whether the read succeeds or throws.
 */
package com.alviza.android.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class NetworkUtils {

    /**
     * The server answered with an HTTP error status.
     */
    public static class HTTPException extends RuntimeException {
        /**
         * The status readResponse saw, always 400 or more.
         */
        public final int status;

        public HTTPException(int status, String url) {
            super("HTTP " + status + " from " + url);
            this.status = status;
        }
    }

    public static String get(String url) throws IOException {
        // Uses the connection's defaults: a GET with no extra headers and no timeouts set here.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return readResponse(connection, url);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts the pairs as a URL-encoded form and returns the response body.
     */
    public static String post(Context context, String url, List<NameValuePair> params, boolean followRedirects) throws IOException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            // Pairs are joined as name=value&name=value with each side URL-encoded, e.g. (q, "a
            // b") and (n, "1&2") give q=a+b&n=1%262.
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        // The body is built in full first, so its byte length is known for fixed-length streaming.
        byte[] body = form.toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // When followRedirects is false, a 3xx reply is not followed, and since it is below
            // 400 readResponse returns that reply's body.
            connection.setInstanceFollowRedirects(followRedirects);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("User-Agent", context.getPackageName());
            // This must be set before getOutputStream; it sends a Content-Length header and
            // streams the body without buffering it again.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            return readResponse(connection, url);
        } finally {
            connection.disconnect();
        }
    }

    private static String readResponse(HttpURLConnection connection, String url) throws IOException {
        // getResponseCode sends the request if it has not been sent yet and blocks until the
        // status arrives.
        int status = connection.getResponseCode();
        if (status >= 400) {
            throw new HTTPException(status, url);
        }
        // Only reached for statuses below 400; getInputStream throws for error statuses, which is
        // why the check comes first.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads 4096-byte chunks until the end of the stream, so the whole body is held in memory.
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // Decodes as UTF-8 whatever charset the server declares.
        return bytes.toString("UTF-8");
    }
}
