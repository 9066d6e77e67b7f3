/*
 * Downloads a response through HttpClient.request as a character stream, reads it whole into a
 * string and parses the part between the first '{' and the last '}' as a JSON object. Any failure
 * during the request, the read or the parse becomes a DetailedError, thrown only after the stream
 * is closed. An empty body gives null instead of an error.
 */
package com.welvelia.android.sbtconso.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.json.JSONException;
import org.json.JSONObject;

import com.welvelia.android.sbtconso.exception.DetailedError;
import com.welvelia.android.sbtconso.http2.HttpClient;

/**
 * WS Client to load JSON response into JSONObject
 *
 */
public class JsonResponseLoader {


    private static final String TAG = JsonResponseLoader.class.getSimpleName();

    /**
     * Reads the characters from a <code>Reader</code> and stores the
     * text in a <code>String</code>.
     *
     * @param input
     *            the <code>Reader</code> to read from
     * @return the input stream as a String
     */
    private static String readText(final Reader input) {

        final int bufferSize = 1024 * 8;
        String result = "";
        BufferedReader bufferedReader = null;

            try {
                bufferedReader = new BufferedReader(input, bufferSize);

                final StringBuilder stringBuilder = new StringBuilder();
                String line = bufferedReader.readLine();

                while (line != null) {

                    // Lines are joined again with '\n', so a last line that had no line break gets
                    // one.
                    stringBuilder.append(line).append('\n');
                    line = bufferedReader.readLine();

                }

                // result is set only once the whole stream has been read, so an IOException
                // partway returns an empty string, not partial text.
                result = stringBuilder.toString();

            } catch (final IOException exception) {

            } finally {

                try {

                    if (bufferedReader != null) {

                        bufferedReader.close();

                    }

                } catch (final IOException exception2) {

                }

            }

        return result;
    }


    public static JSONObject fetchJson(String authUrl, String subscriberId, String secret)
            throws DetailedError {


        JSONObject json = null;
        Reader instream = null;
        DetailedError error = null;

            try {

                instream = HttpClient.request(authUrl, subscriberId, secret, null, null, 3, "UTF-8");
                String content = readText(instream);
                // Empty content skips parsing and leaves json null with no error, so callers must
                // handle a null return.
                if (content != null && content.length() > 0) {

                    // cleaning characters to avoid parsing exceptions
                    content = content.replaceAll("\r\n", "");
                    // Removing the line breaks joins the lines directly, with no space between
                    // them.
                    content = content.replaceAll("\n", "");
                    // Trimming to the outer braces drops anything around the object, e.g.
                    // cb({"a":1}); becomes {"a":1}. With no '{', indexOf gives -1 and substring
                    // throws, which the generic catch turns into "Data error".
                    content = content.substring(content.indexOf('{'), content.lastIndexOf('}') + 1);
                    try {
                        json = new JSONObject(content);
                    } catch (final JSONException jsonexception) {

                        // The parser's message is kept so the caller can see why parsing failed.
                        error = new DetailedError(null, -30, jsonexception.getMessage());

                    }

                }

            } catch (final DetailedError netError) {

                // A DetailedError from HttpClient passes through as it is, not wrapped.
                error = netError;

            } catch (final Exception e) {
                error = new DetailedError(null, -30, "Data error");

            } finally {

                if (instream != null) {

                    try {
                        instream.close();
                    } catch (IOException e) {
                    }
                }

            }

        // errors are reported once the reader is closed
        if (error != null) {
            throw error;
        }

        return json;
    }

}
