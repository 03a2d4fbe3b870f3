/*
 * Sends blocking HTTP GET and POST requests with HttpURLConnection and returns the whole response
 * body as a byte array. Both request methods set the same timeouts and User-agent header, then
 * pass the open connection to getHttpResponse, which drains the input stream into memory. On
 * failure nothing is thrown: each method logs through loge and returns null, so null means no
 * usable response. Each call opens its own connection and disconnects it in a finally block.
 */
package com.qihoo360.kidwatch.util;

import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP get/post请求
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";
    private static final boolean DEBUG = true;

    /**
     * Values are in milliseconds: 10 seconds to connect and 30 seconds between reads.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 10 * 1000;
    private static final int HTTP_READ_TIMEOUT = 30 * 1000;

    private static String userAgentHeader = "User-agent";
    /**
     * Read once, when the class is initialised, from a system property; every request sends this
     * value as the User-agent.
     */
    private static String UA = getVersion();

    public static byte[] get(URL url) {
        HttpURLConnection httpConn = null;
        byte[] ret = null;
        try {
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty(userAgentHeader, UA);
            httpConn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            httpConn.setReadTimeout(HTTP_READ_TIMEOUT);
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(false);
            // getHttpResponse reads the body; if the server sends an error status, getInputStream
            // throws, and get returns null.
            httpConn.connect();
            ret = getHttpResponse(httpConn);
        } catch (MalformedURLException e) {
            loge("MalformedURLException", e);
        } catch (IOException e) {
            loge("IOException", e);
        } finally {
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return ret;
    }

    public static byte[] post(URL url, byte[] content) {
        // Null or empty content is rejected before any connection opens, so a POST with no body is
        // never sent.
        if (content == null || content.length <= 0) {
            return null;
        }
        HttpURLConnection httpConn = null;
        DataOutputStream output = null;
        byte[] ret = null;
        try {
            httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("POST");
            httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The declared length always matches the bytes written below, because the whole array
            // is written in one call.
            httpConn.setRequestProperty("Content-Length", Integer.toString(content.length));
            httpConn.setRequestProperty(userAgentHeader, UA);
            httpConn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            httpConn.setReadTimeout(HTTP_READ_TIMEOUT);
            httpConn.setUseCaches(false);
            httpConn.setDoInput(true);
            httpConn.setDoOutput(true);

            output = new DataOutputStream(httpConn.getOutputStream());
            output.write(content);
            output.flush();
            // The body must be fully written and closed before the response is read; the second
            // close in the finally block covers the path where an exception occurs first.
            output.close();
            ret = getHttpResponse(httpConn);
        } catch (MalformedURLException e) {
            loge("MalformedURLException", e);
        } catch (IOException e) {
            loge("IOException", e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    loge("IOException when close DataOutputStream", e);
                }
            }
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Copies the body in 1024-byte chunks until read returns -1. A 5000-byte body therefore takes
     * five reads, four of 1024 bytes and one of 904 bytes. The method returns null if an
     * IOException occurs while reading.
     */
    private static byte[] getHttpResponse(HttpURLConnection httpConn) {
        BufferedInputStream input = null;
        ByteArrayOutputStream output = null;
        try {
            input = new BufferedInputStream(httpConn.getInputStream());
            output = new ByteArrayOutputStream();
            byte[] response = new byte[1024];
            int length;
            // The read length can be less than 1024, so only that many bytes are written each
            // time.
            while ((length = input.read(response, 0, response.length)) != -1) {
                output.write(response, 0, length);
            }
            return output.toByteArray();
        } catch (IOException e) {
            loge("getHttpResponse IOException", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    loge("getHttpResponse IOException when close input", e);
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    loge("getHttpResponse IOException when close output", e);
                }
            }
        }
        return null;
    }

    private static void logd(String msg) {
        if (!DEBUG) {
            return;
        }
        Log.d(TAG, msg);
    }

    /**
     * Logs the exception's toString and its message, and does nothing when DEBUG is false.
     */
    private static void loge(String msg, Exception e) {
        if (!DEBUG) {
            return;
        }
        Log.e(TAG, msg + ", " + e + ", " + e.getMessage());
    }

    /**
     * Returns the value of this release property; the header carries whatever value the device
     * returns.
     */
    private static String getVersion() {
        return SystemProperties.get("ro.qihoo.version.release");
    }
}
