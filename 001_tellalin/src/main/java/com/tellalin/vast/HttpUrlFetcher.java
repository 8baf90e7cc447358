/*
 * Reads a VAST tag by HTTP(S) GET and returns the whole body as a UTF-8 string.
 */
package com.tellalin.vast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL over HTTP(S), following redirects. Answers null on any failure or a non-2xx
 * status.
 */
public class HttpUrlFetcher implements UrlFetcher {

    private static final int TIMEOUT_MILLIS = 10000;

    @Override
    public String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            // A URL without http(s) opens a connection of another kind. The cast then throws a
            // ClassCastException, which is caught below and gives null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            // Any 2xx code passes, so 204 gives an empty string. 3xx codes only arrive here when a
            // redirect is not followed.
            if (connection.getResponseCode() / 100 != 2) {
                Log.error("Fetching " + url + " gave HTTP " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                // The body is decoded with CHARSET whatever charset the response declares.
                return out.toString(Constants.CHARSET);
            }
        } catch (IOException | RuntimeException e) {
            Log.debug("Exception: ", e);
            return null;
        } finally {
            if (connection != null) {
                // Always disconnects, on success and on failure alike.
                connection.disconnect();
            }
        }
    }
}
