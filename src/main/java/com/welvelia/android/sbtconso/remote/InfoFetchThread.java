/*
 * Worker thread that fetches subscriber info once through WsInfoClient using the service URL,
 * subscriber id and secret, then hands the parsed JSON to each registered listener. Listener
 * callbacks run on this thread, not the caller's. The list is read here without locking, so
 * listeners should be added before start().
 */
package com.welvelia.android.sbtconso.remote;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import com.welvelia.android.sbtconso.callback.InfoListener;

/**
 * Information fetcher from Web Sevice
 */
public class InfoFetchThread extends Thread {


    private static final String TAG = InfoFetchThread.class.getSimpleName();

    private final List<InfoListener> listeners = new ArrayList<InfoListener>();
    private final String subscriberId;
    private final String secret;
    private final String serviceUrl;
    private final String historyUrl;
    private final String login;

    public InfoFetchThread(final String serviceUrl, final String historyUrl, final String login, final String subscriberId, final String secret) {
        this.subscriberId = subscriberId;
        this.secret = secret;
        this.login = login;
        this.serviceUrl =  serviceUrl;
        this.historyUrl = historyUrl;
    }

    /**
     * Add listener to be notified when data is fetched
     *
     * @param listener
     */
    public void addListener(final InfoListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        listeners.add(listener);
    }


    @Override
    public void run() {

        try {
            // Any exception from the fetch, including DetailedError when no data comes back, is
            // caught below and sent to every listener through onError, and onSuccess is not
            // called.
            final JSONObject info = WsInfoClient.fetchInfo(serviceUrl, subscriberId, secret);
            if (info != null) {
                for (final InfoListener listener : listeners) {
                    listener.onSuccess(info);
                }
            }
        } catch (Exception e) {
            for (final InfoListener listener : listeners) {
                listener.onError("");
            }
        }
    }
}
