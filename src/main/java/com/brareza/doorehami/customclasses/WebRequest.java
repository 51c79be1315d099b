/*
 * Opens an HttpURLConnection and adds the key header when the application's key is non-empty. It
 * optionally writes a form body, then reads a 2xx response fully and parses it as a JSONObject.
 * Timeouts, non-2xx codes, I/O errors and bodies that are not a JSON object all end in null, so
 * callers cannot tell them apart. The call blocks, so Android requires it to run off the main
 * thread.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;

import com.brareza.doorehami.AppStarter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Blocking HTTP call that answers with the JSON object of the response, or null on any failure.
 * It sends the signed-in user's private key as the X-Private-Key header with every request.
 */
public class WebRequest {
    /**
     * 15 seconds, applied separately to connecting and to each read.
     */
    private static final int TIMEOUT = 15000;

    public JSONObject makeWebServiceCall(Context context, String url, String method) {
        return makeWebServiceCall(context, url, method, null);
    }

    /**
     * params, when given, are sent as url-encoded UTF-8 form fields in the body.
     */
    public JSONObject makeWebServiceCall(Context context, String url, String method, HashMap<String, String> params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            Context app = context.getApplicationContext();
            if (app instanceof AppStarter && !((AppStarter) app).privateKey.isEmpty()) {
                conn.setRequestProperty("X-Private-Key", ((AppStarter) app).privateKey);
            }
            if (params != null) {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> e : params.entrySet()) {
                    // Pairs are joined with '&'. For example, {a=1, b="x y"} becomes "a=1&b=x+y",
                    // in HashMap order, which is unspecified.
                    if (body.length() > 0) body.append('&');
                    // A null value is sent as an empty field ("key=") rather than being left out.
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Any status outside 200–299 returns null without reading the error body.
            if (code < 200 || code > 299) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            // The body is copied in 4 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
            in.close();
            return new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including early returns and exceptions, so the connection is
            // always released.
            if (conn != null) conn.disconnect();
        }
    }
}
