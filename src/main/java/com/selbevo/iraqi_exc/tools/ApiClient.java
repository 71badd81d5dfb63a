/*
 * Builds a URL-encoded form body from a string map, POSTs it with ten-second connect and read
 * timeouts, and returns the UTF-8 reply. requestObject and requestArray both go through postData
 * and parse its text as JSON. Because postData gives an empty string on any failure, and that text
 * does not parse, both of them fall back to an empty JSON value.
 */
package com.selbevo.iraqi_exc.tools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Posts a map form-encoded to a URL and reads the reply. Every failure gives an empty result, never
 * null, since the callers use the result unchecked. It does network I/O, so it must run off the main
 * thread.
 */
public class ApiClient {

    public JSONObject requestObject(String url, Map<String, String> params) {
        try {
            // A non-200 reply gives "", which the JSONObject constructor rejects, so the catch
            // turns it into {}; a reply holding an array also ends here as {}.
            return new JSONObject(postData(url, params));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    public JSONArray requestArray(String url, Map<String, String> params) {
        try {
            return new JSONArray(postData(url, params));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public String postData(String url, Map<String, String> params) {
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are joined in the map's iteration order and an empty map sends an empty body.
            // Example: {a=1, b=x y} is sent as a=1&b=x+y.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (form.length() != 0) {
                    form.append('&');
                }
                // String.valueOf turns a null value into the text null, so that text is sent
                // instead of failing.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            // A malformed URL throws here, before any connection exists, and the outer catch
            // returns "".
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Output must be enabled before getOutputStream; writing and closing the body is
                // what sends the request.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Only 200 counts, so any other status, including other 2xx codes, gives "" and
                // the reply body is not read.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "";
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // The whole reply is collected first and decoded as UTF-8 once, so a
                    // multi-byte character split across two reads still decodes correctly.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    return body.toString("UTF-8");
                }
            } finally {
                // Runs on every exit from the inner try, including the early return for a non-200
                // status.
                connection.disconnect();
            }
        } catch (Exception e) {
            return "";
        }
    }
}
