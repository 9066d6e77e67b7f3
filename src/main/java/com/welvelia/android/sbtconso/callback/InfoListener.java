/*
 * Receives a fetch result: parsed JSON on success, or an error string.
 */
package com.welvelia.android.sbtconso.callback;

import org.json.JSONObject;

public interface InfoListener {

    public void onError(String data);

    public void onSuccess(JSONObject data);

}
