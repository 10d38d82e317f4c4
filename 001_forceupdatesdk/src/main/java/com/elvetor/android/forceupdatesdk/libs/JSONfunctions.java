package com.elvetor.android.forceupdatesdk.libs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONfunctions {

    /**
     * GETs the URL and parses the body as a JSON object; returns null when the request or the
     * parse fails, which the callers report as no response from the server.
     */
    public static JSONObject getJSONfromURL(String url) {
        HttpURLConnection mConnection = null;
        try {
            mConnection = (HttpURLConnection) new URL(url).openConnection();
            // A response with an error status makes getInputStream throw IOException, so it also
            // yields null.
            BufferedReader mReader = new BufferedReader(new InputStreamReader(mConnection.getInputStream(), "UTF-8"));
            StringBuilder mBody = new StringBuilder();
            String line;
            while ((line = mReader.readLine()) != null) {
                // readLine drops the line ends; the newline keeps lines apart in the body.
                mBody.append(line).append('\n');
            }
            mReader.close();
            return new JSONObject(mBody.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (mConnection != null) {
                // Runs after both the return and the catch, so the connection is released in every
                // case.
                mConnection.disconnect();
            }
        }
    }
}
