package com.welvelia.android.sbtconso.remote;

import org.json.JSONObject;

import com.welvelia.android.sbtconso.exception.CodedError;
import com.welvelia.android.sbtconso.exception.DetailedError;

/**
 * WS Client to load JSON response into JSONObject
 *
 */
public class WsInfoClient {


    private static final String TAG = WsInfoClient.class.getSimpleName();


    /**
     * Fetch data from WS
     *
     * @param authUrl
     * @param subscriberId
     * @param secret
     *
     * @return the parsed response
     * @throws DetailedError when no data is returned
     */
    public final static JSONObject fetchInfo(final String authUrl,final String subscriberId, final String secret)
            throws DetailedError, CodedError {


        JSONObject result;
        // The first "%25%40" is replaced by the subscriber id, then every "%26" becomes '&'.
        // replaceFirst() treats '$' and '\' in the replacement as group syntax.
        String url = authUrl.replaceFirst("%25%40", subscriberId);
        url = url.replace("%26", "&");

        result = JsonResponseLoader.fetchJson(url, subscriberId, secret);

        // An empty body yields null, so this method never returns null.
        if(result == null) {
            throw new DetailedError("getInfoConfoWS" ,-30, "No Network?");
        }

        return result;
    }

}
