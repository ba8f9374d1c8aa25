/*
 * Static HTTP helpers: a shared cookie manager that accepts every cookie, a connectivity check,
 * and sendRequest. sendRequest opens a fresh HttpURLConnection for each attempt and collects
 * status, headers and body into one HttpResponse. That response starts with errorCode and is
 * returned as soon as any attempt gets an HTTP status; only IOExceptions lead to another attempt.
 * isConnected can return true only after setConnectivityManager has been called.
 */
package net.pelvitec.sevenfw;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookiePolicy;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * HTTP for the engine's requests. Cookies go through cookieManager, which sevenActivity installs
 * as the default CookieHandler.
 */
public class HttpConnection {

    /**
     * A null store makes CookieManager use its default in-memory store, so cookies last only as
     * long as the process.
     */
    public static CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /**
     * Result code of a request that got no HTTP answer (offline, bad JSON, I/O failure).
     */
    public static final int errorCode = -1;
    /**
     * HTTP basic-auth for the base host.
     */
    public static String basicId = "";
    public static String basicPass = "";

    /**
     * Null until setConnectivityManager is called.
     */
    private static ConnectivityManager connectivityManager;

    public static void setConnectivityManager(ConnectivityManager manager) {
        connectivityManager = manager;
    }

    public static boolean isConnected() {
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static HttpCookie getCookie(String name) {
        // Matches the name only, across every host in the store, and returns the first match or
        // null.
        for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
            if (cookie.getName().equals(name)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * Sends a POST of body with contentType when body is non-empty, else a GET, with the map's
     * entries as request headers. An I/O failure is tried again up to retryCount more times.
     */
    public static HttpResponse sendRequest(String url, Map<String, String> headers, byte[] body,
                                           String contentType, int timeoutMillis, int retryCount) {
        HttpResponse response = new HttpResponse();
        response.setResultCode(errorCode);
        // retryCount 2 allows up to 3 attempts; a negative count makes none and returns errorCode.
        for (int attempt = 0; attempt <= retryCount; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                // headers must not be null: a null map throws NullPointerException, which the
                // IOException catch does not handle.
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // A null or empty body keeps HttpURLConnection's default GET.
                if (body != null && body.length > 0) {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Set after the map's entries, so it replaces any Content-Type the caller put
                    // in headers.
                    connection.setRequestProperty("Content-Type", contentType);
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                }
                // Statuses of 400 and over count as answers: they are returned, not retried, with
                // the error stream as body.
                int status = connection.getResponseCode();
                response.setResultCode(status);
                response.headers = connection.getHeaderFields();
                // getErrorStream may be null, and readAll turns that into an empty body.
                InputStream in = (status >= 400) ? connection.getErrorStream() : connection.getInputStream();
                response.body = readAll(in);
                return response;
            } catch (IOException e) {
                Debug.Logger.error("HttpConnection", "request failed (" + (attempt + 1) + "): " + e);
            } finally {
                if (connection != null) {
                    // Runs after every attempt, including the successful return.
                    connection.disconnect();
                }
            }
        }
        return response;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null stream gives an empty array; otherwise the buffer copies up to 8192 bytes at a
        // time.
        if (in != null) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        }
        return out.toByteArray();
    }

    public static class HttpResponse {
        private int resultCode;
        private Map<String, List<String>> headers;
        /**
         * Starts empty so getBody never returns null.
         */
        private byte[] body = new byte[0];

        public void setResultCode(int code) {
            resultCode = code;
        }

        /**
         * A JSON object with "resultCode" and each response header, several values joined by ", ".
         */
        public String getHeaders() {
            JSONObject json = new JSONObject();
            try {
                json.put("resultCode", resultCode);
                if (headers != null) {
                    for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                        // HttpURLConnection lists the status line under a null key, which cannot
                        // be used as a JSON name.
                        if (header.getKey() != null) {
                            // Two Set-Cookie values a=1 and b=2 become "a=1, b=2".
                            json.put(header.getKey(), String.join(", ", header.getValue()));
                        }
                    }
                }
            } catch (JSONException e) {
                // On failure, the JSON built so far is still returned.
                e.printStackTrace();
            }
            return json.toString();
        }

        public byte[] getBody() {
            return body;
        }
    }
}
