/*
 * Posts a purchase's fields to the verification server as one URL-encoded form and returns the
 * reply body as a string, with "" for any I/O failure. The address comes from the verify_url
 * resource, read through GooglePayCenter._activity, so that field must be set before any call.
 */
package org.cocos2dx.javascript;

import com.melrano.us.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Scanner;

public class HttpUtils {

    /**
     * Posts params as a UTF-8 form to the game's server at verify_url. Returns the reply, or "" when the
     * request fails.
     */
    public static String submitPostData(Map<String, String> params) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value is sent as an empty field, "key=", rather than dropped.
                String value = e.getValue() == null ? "" : e.getValue();
                // Pairs follow the map's iteration order, joined by '&': {a="x y", b=null} gives
                // "a=x+y&b=".
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            URL url = new URL(GooglePayCenter._activity.getString(R.string.verify_url));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            // The \A delimiter makes the whole reply one token, so an empty body gives "". An
            // error status makes getInputStream throw, which also ends in "".
            try (Scanner reply = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return reply.hasNext() ? reply.next() : "";
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
