/*
 * Sends a form-encoded POST synchronously on the calling thread and returns the response body as
 * one string. getPostDataString builds the body from the map, and sendPostRequest opens the
 * connection, writes that body, and reads the reply only when the status is 200 OK.
 */
package com.nordavex.taxis25julio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SendDataToServerClass {

    // Posts the data form-encoded and returns the response body
    public String sendPostRequest(String requestURL, HashMap<String, String> postDataParams) {
        StringBuilder sb = new StringBuilder();
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            // The connect and read limits are 15 seconds each; going past either throws, which
            // ends in an empty result.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            OutputStream os = conn.getOutputStream();
            os.write(getPostDataString(postDataParams).getBytes("UTF-8"));
            os.close();

            // Any other status returns an empty string, the same as a failure.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine drops line breaks, so a multi-line body comes back joined on one
                    // line.
                    sb.append(line);
                }
                br.close();
            }
        } catch (Exception e) {
            // A failure after some lines were read returns those lines.
            e.printStackTrace();
        }
        return sb.toString();
    }

    private String getPostDataString(HashMap<String, String> params) throws Exception {
        StringBuilder result = new StringBuilder();
        // HashMap iteration order is unspecified, so the order of the pairs in the body can vary.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (result.length() > 0) {
                result.append("&");
            }
            // Keys and values are URL-encoded as UTF-8; for example, the value "a b&c" becomes
            // "a+b%26c".
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
