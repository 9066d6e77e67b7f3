/*
 * Registers the device and its channel subscriptions with a server and returns the channel list
 * the server sends back. sendInscription builds an XML document from the request, device identity
 * and channels, then compresses and encrypts it with the request's application key. It POSTs the
 * result and parses the XML response with a ChannelListHandler. The parsed channels are saved
 * through AlertingPrefs before being returned. Any failure along the way ends in an
 * InitAppException, which sendEmptyInscription turns into false.
 */
package com.welvelia.android.applicationmanager.registration;

import android.content.Context;
import android.util.Xml;

import com.welvelia.android.alerting.AlertingPrefs;
import com.welvelia.android.b.h.initapp.InitAppException;
import com.welvelia.android.b.h.initapp.InitAppRequest;
import com.welvelia.android.b.h.strings.StringLookup;
import com.welvelia.android.model.ListEntry;
import com.welvelia.android.network.http.NetworkHelper;
import com.welvelia.android.parser.ChannelListHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

public class InscriptionClient {

    /**
     * Log tag name
     */
    private static final String TAG = InscriptionClient.class.getSimpleName();

    /**
     * Build the initapp inscription xml
     * 
     * @param req
     * @param chans
     * @return xml
     * @throws InitAppException
     */
    private static String buildInscriptionXml(final Context context, final InitAppRequest req, final List<ListEntry> chans)
            throws InitAppException {

        final XmlSerializer xmls = Xml.newSerializer();
        final StringWriter strWriter = new StringWriter();

        try {
            xmls.setOutput(strWriter);
            String encoding = "UTF-8";
            xmls.startDocument(encoding, true);

            // Produces <inscription> holding one <appDevice> with appId, appV and dvId attributes,
            // plus token and userId when known, and then an optional <channels> list.
            xmls.startTag("", "inscription");

            // App-Device
            xmls.startTag("", "appDevice");
            xmls.attribute("", "appId", req.getAppId());
            xmls.attribute("", "appV", req.getAppVersion());
            xmls.attribute("", "dvId", req.getDeviceId());

            // The token attribute is only written when AlertingPrefs has a registration value, and
            // the value is read twice.
            if (AlertingPrefs.getIpRegistration(context) != null) {
                xmls.attribute("", "token", AlertingPrefs.getIpRegistration(context));
            }

            String userId = AlertingPrefs.getUserId(context);
            if (userId != null) {
                xmls.attribute("", "userId", userId);
            }
            xmls.endTag("", "appDevice");

            // A null or empty list writes no <channels> element at all, which is how an empty
            // inscription is sent.
            if (chans != null && chans.size() > 0) {
                // Channel
                xmls.startTag("", "channels");
                for (ListEntry chan : chans) {
                    xmls.startTag("", "channel");
                    xmls.attribute("", "keywords", chan.id);
                    // The subscription flag is written as "1" or "0". The channel id goes into the
                    // keywords attribute.
                    xmls.attribute("", "inscrit", chan.subscribed ? "1" : "0");
                    xmls.endTag("", "channel");
                }
                xmls.endTag("", "channels");
            }

            xmls.endTag("", "inscription");
            xmls.endDocument();

            return strWriter.toString();
        } catch (Exception e) {
            // Any serializer failure, including a null attribute value it rejects, is wrapped in
            // InitAppException.
            throw new InitAppException(e);
        } finally {
            try {
                strWriter.close();
            } catch (IOException e) {
                // do nothing
            }
        }
    }

    /**
     * Send initapp inscription
     * 
     * @param req
     * @param chans
     * @return channels received from server
     * @throws InitAppException
     */
    public static List<ListEntry> sendInscription(final Context context, final NetworkHelper networkHelper,
            final InitAppRequest req, final List<ListEntry> chans) throws InitAppException {
        // The URL template comes from StringLookup and receives the app id and version in that
        // order.
        String url = String.format(StringLookup.encryptName("PSU"), req.getAppId(), req.getAppVersion());
        String inscriptionXml = buildInscriptionXml(context, req, chans);
        // buildPayload returns null when the request has no application key. postRequest then
        // returns false, so the request ends in the exception below without any network call.
        byte[] data = buildPayload(inscriptionXml, req);
        ChannelListHandler handler = new ChannelListHandler();
        // The response is decoded as ISO-8859-1, and the handler is only read after a successful
        // parse.
        if (postRequest(context, networkHelper, url, data, req.describe(), handler, "ISO-8859-1")) {
            AlertingPrefs.saveChannels(context, handler.getChannels());
            return handler.getChannels();
        }
        else {
            // Thrown for a missing key, a non-200 reply, any parse or I/O error, and a failure
            // while closing the stream.
            throw new InitAppException("SEA Access exception");
        }
    }

    /**
     * Sends the inscription with no channels. The server's channel list is still saved by
     * sendInscription, and only success or failure is returned.
     */
    public static boolean sendEmptyInscription(final Context context, final NetworkHelper networkHelper, final InitAppRequest req) {
        try {
            sendInscription(context, networkHelper, req, null);
            return true;
        } catch (InitAppException e) {
            return false;
        }
    }

    /**
     * Do the Http POST request and parse the response with the given handler
     * 
     * @param url
     * @param data
     * @return true when the response was received, parsed and its stream closed
     */
    private static boolean postRequest(final Context context, final NetworkHelper networkHelper, final String url, final byte[] data,
            final String userAgent, final DefaultHandler handler, final String charset) {

        boolean success = false;
        // Returns false without opening a connection when the URL or the payload is null.
        if (url != null && data != null) {
            HttpURLConnection conn;
            InputStream responseStream = null;

            try {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("User-Agent", userAgent);
                // These headers are passed to openConnectionWithRetry together with the
                // octet-stream content type and the accepted encodings.
                headers.put("Content-Encoding", "ciphered-gzip");

                conn = networkHelper.openConnectionWithRetry(url, "application/octet-stream", data, data.length,
                        "gzip, zip, text/xml", 0, headers);

                // Only HTTP 200 is parsed, and any other status leaves success false.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    responseStream = conn.getInputStream();

                    SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
                    XMLReader reader = saxParser.getXMLReader();
                    // The namespaces feature makes the parser fill in local names, which the
                    // handler's element matching relies on.
                    reader.setFeature("http://xml.org/sax/features/namespaces", true); // the handler matches localName
                    reader.setContentHandler(handler);

                    responseStream = conn.getInputStream();
                    final String contentEncoding = conn.getContentEncoding();
                    conn.getContentType();

                    InputStream decodedStream = responseStream;
                    // gzip is checked first because "gzip" also contains "zip". The other order
                    // would wrap a gzip body in a ZipInputStream.
                    if (contentEncoding != null && contentEncoding.contains("gzip")) {
                        decodedStream = new GZIPInputStream(responseStream);
                    }
                    else if (contentEncoding != null && contentEncoding.contains("zip")) {
                        ZipInputStream zipStream = new ZipInputStream(responseStream);
                        // Moving to the first entry positions the stream at that entry's data. Any
                        // further entries are ignored.
                        zipStream.getNextEntry(); // the content is read from the first entry
                        decodedStream = zipStream;
                    }

                    InputStreamReader isr = new InputStreamReader(decodedStream, charset);

                    reader.parse(new InputSource(isr));

                    // When the response carries this header, its value is stored as the alias
                    // through AppInfoPrefs.
                    final String alias = conn.getHeaderField("x-nokia-gid");
                    if (alias != null) {
                        AppInfoPrefs.saveAlias(context, alias);
                    }

                    success = true;
                }
            } catch (Exception e) {
                // Any exception, including parse errors in the handler, only makes the method
                // return false.
                success = false;
            } finally {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (IOException e) {
                        // A failed close also turns a parsed response into failure, so the caller
                        // discards channels already parsed.
                        success = false;
                    }
                }
            }
        }
        return success;
    }

    /**
     * Build the POST payload
     * 
     * @param xml
     * @param req
     * @return payload, or null when the request has no application key
     * @throws InitAppException
     */

    private static byte[] buildPayload(final String xml, final InitAppRequest req) throws InitAppException {
        byte[] data;
        String appKey = req.getAppKey();

        // With no application key there is nothing to encrypt with, so the missing payload is
        // passed on as null rather than thrown.
        if (appKey == null) {
            data = null;
        }
        else {
            try {
                // The XML is compressed first and then encrypted with the application key, both
                // through InitAppRequest.
                data = InitAppRequest.encrypt(appKey, InitAppRequest.compress(xml));
            } catch (IOException e) {
                throw new InitAppException(e);
            }
        }

        return data;
    }
}
