/*
 * Sends a request through HttpClient and turns the text reply into a JSONObject. It posts the
 * given JSON as UTF-8 when the object has at least one key, and otherwise issues a GET. readText
 * reads the whole reply into memory, which is then stripped of line breaks and cut to the span
 * between the first '{' and the last '}' before parsing. An empty reply yields null, while parse
 * and transport failures become DetailedError code -30 or -31.
 */
package com.welvelia.android.sbtconso.http.json;

import com.welvelia.android.sbtconso.exception.DetailedError;
import com.welvelia.android.sbtconso.http2.HttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest {

    private static final String TAG = JsonRequest.class.getSimpleName();

    public static JSONObject requestJson(String servicePath, String username, String password, JSONObject jsonRequest) throws DetailedError {
        Reader responseReader = null;
        try {
            byte[] postData = null;
            String requestType = null;
            if (jsonRequest != null) {
                // An empty JSONObject sends no body, so HttpClient chooses GET.
                if (jsonRequest.length() > 0) {
                    postData = jsonRequest.toString().getBytes("UTF-8");
                    requestType = "application/json";
                }
            }

            // A retries value of 1 allows one retry, so at most two attempts are made.
            responseReader = HttpClient.request(servicePath, username, password, requestType, postData, 1, "UTF-8");

            JSONObject responseJson = null;
            String strResponse = readText(responseReader);
            if (strResponse != null && strResponse.length() > 0) {
                strResponse = strResponse.replaceAll("\r\n", "");
                strResponse = strResponse.replaceAll("\n", "");

                try {
                    // Trims any text around the object, so "x{"a":1}y" becomes "{"a":1}". With no
                    // '{' the substring throws, which ends as -30 "Data error".
                    strResponse = strResponse.substring(strResponse.indexOf('{'), strResponse.lastIndexOf('}') + 1);
                    responseJson = new JSONObject(strResponse);
                    return responseJson;
                } catch (JSONException e) {
                    throw new DetailedError(null, -30, e.getMessage());
                }
            } else {
                responseJson = null;
            }

            return responseJson;
        } catch (DetailedError e) {
            throw e;
        } catch (IOException e) {
            throw new DetailedError(null, -31, "Socket is closed");
        } catch (Exception e) {
            throw new DetailedError(null, -30, "Data error");
        } finally {
            if (responseReader != null) {
                try {
                    responseReader.close();
                } catch (IOException e2) {
                }
            }
        }
    }

    private static String readText(Reader input) {

        // Stays "" if reading fails midway, because the buffer is only copied after the loop ends.
        // The partial text is discarded and requestJson then returns null.
        String returnText = "";

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(input, 8192);
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a '\n' back, which requestJson strips again before parsing.
                sb.append(line).append('\n');
            }
            returnText = sb.toString();
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return returnText;
    }
}
