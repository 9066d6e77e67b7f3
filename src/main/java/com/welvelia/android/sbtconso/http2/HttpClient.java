/*
 * Opens one HTTP connection per attempt and returns a Reader over the response body. It uses POST
 * when both a content type and a body are given, and GET otherwise. Each attempt sets timeouts,
 * asks for compressed replies and adds Basic authentication when both credentials are present. The
 * status code then either selects the stream to read or raises a DetailedError. Failures loop back
 * for another attempt until retries runs out, except -32, which is thrown at once. The caller owns
 * the returned Reader and must close it, as requestJson does.
 */
package com.welvelia.android.sbtconso.http2;

import com.welvelia.android.codec.base64.Encoder;
import com.welvelia.android.sbtconso.utils.ConfigStrings;
import com.welvelia.android.sbtconso.exception.DetailedError;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

public class HttpClient {

    private static final String TAG = HttpClient.class.getSimpleName();

    /**
     * Built by the same ConfigStrings.encryptName("ATU") call that begins AccountService's
     * TOKEN_PATH, which lets token requests match the 500 rule below.
     */
    private static final String SERVICE_PREFIX = ConfigStrings.encryptName("ATU");

    public static Reader request(String servicePath, String username, String password, String requestType, byte[] postData, int retries, String charsetName) throws DetailedError {
        // Each retried failure decrements retries and restarts with a new connection. With retries
        // of 1, a first failure sets it to 0 and a second failure is thrown.
        while (true) {
            Reader responseReader = null;

            DataOutputStream wr = null;
            InputStream is = null;

            try {
                // Only spaces are escaped; all other characters in the path reach URL unchanged.
                URL url = new URL(servicePath.replace(" ", "%20"));

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Connect timeout of 5 s and read timeout of 30 s; when either expires, the
                // IOException catch below handles it and retries.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(30000);

                conn.setInstanceFollowRedirects(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("User-agent", "Android");

                String preferedEncoding = conn.getRequestProperty("Accept-Encoding");
                if (preferedEncoding != null) {
                    conn.setRequestProperty("Accept-Encoding", preferedEncoding + ",gzip,zip");
                } else {
                    conn.setRequestProperty("Accept-Encoding", "gzip,zip");
                }

                if (username != null && password != null) {
                    // getBytes() uses the platform default charset, so the encoding of non-ASCII
                    // credentials follows the device setting.
                    conn.setRequestProperty("Authorization", "Basic " + Encoder.encode((username + ":" + password).getBytes()));
                }

                if (requestType != null && postData != null) {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", requestType);
                    // Content-Length is the byte count of postData, which requestJson has already
                    // encoded as UTF-8.
                    conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    // Write failures are ignored; the response code decides the outcome
                    try {
                        wr = new DataOutputStream(conn.getOutputStream());
                        wr.write(postData);
                    } catch (IOException e) {
                    }

                    if (wr != null) {
                        wr.flush();
                        wr.close();
                        wr = null;
                    }
                } else {
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.setDoOutput(false);
                    conn.connect();
                }

                // A code of -1 means no valid HTTP status line was read. It becomes -31 and, like
                // every code except -32, is retried.
                if (conn.getResponseCode() == -1) {
                    throw new DetailedError(null, -31, "No Network?");
                } else if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN || conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // Bad credentials
                    throw new DetailedError(null, -32, "Invalid credentials");
                } else if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else { // Server error
                    is = conn.getErrorStream();
                    // Any status other than 200 fails with code 2, and is retried first. The one
                    // exception is a 500 with a body on a path starting with SERVICE_PREFIX, whose
                    // body is decoded.
                    if (is == null || conn.getResponseCode() != HttpURLConnection.HTTP_INTERNAL_ERROR || !servicePath.startsWith(SERVICE_PREFIX)) {
                        throw new DetailedError(null, 2, String.valueOf(is));
                    }
                    // Error responses from the ATU service are read like normal ones.
                }

                conn.getContentType();
                String responseContentEncoding = conn.getContentEncoding();
                // gzip must be tested before zip because "gzip" also contains "zip"; in the other
                // order, a gzip reply would be opened as a ZipInputStream.
                if (responseContentEncoding != null && responseContentEncoding.contains("gzip")) {
                    responseReader = new InputStreamReader(new GZIPInputStream(is), charsetName);
                } else if (responseContentEncoding != null && responseContentEncoding.contains("zip")) {
                    // The body is the first entry of the zip stream.
                    ZipInputStream zis = new ZipInputStream(is);
                    zis.getNextEntry();
                    responseReader = new InputStreamReader(zis, charsetName);
                } else {
                    responseReader = new InputStreamReader(is, charsetName);
                }
                return responseReader;
            } catch (DetailedError e) {
                // Bad credentials are never retried
                if (e.code == -32 || retries <= 0) {
                    throw e;
                }
                retries--;
            } catch (UnknownHostException e) {
                if (retries <= 0) {
                    throw new DetailedError(null, -31, "Unknown Host");
                }
                retries--;
            } catch (SocketException e) {
                if (retries <= 0) {
                    throw new DetailedError(null, -31, "Socket not opened");
                }
                retries--;
            } catch (IOException e) {
                if (retries <= 0) {
                    throw new DetailedError(null, -31, "Socket is closed");
                }
                retries--;
            } finally {
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (IOException e) {
                    }
                }
                // The returned reader keeps the response stream open
                if (responseReader == null && is != null) {
                    try {
                        // This closes only streams that were never wrapped in a reader, such as an
                        // error stream whose attempt ended with code 2.
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
    }
}
