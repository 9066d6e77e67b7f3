/*
 * Maps a profile JSON object into an Account. The Account's summary is parsed from that same
 * object by ConsoJsonParser.parseInfoConso.
 */
package com.welvelia.android.sbtconso.parser;

import com.welvelia.android.sbtconso.data.model.api.Account;
import com.welvelia.android.sbtconso.exception.CodedError;

import org.json.JSONObject;

public class ProfilParser {
    private final static String tag = ProfilParser.class.getSimpleName();

    public static Account parse(JSONObject json) throws CodedError {
        if (json == null) {
            return null;
        }
        Account result = new Account();
        // A missing "fromSIC" gives false. Missing string keys give "".
        result.active = json.optBoolean("fromSIC");
        result.identifier = json.optString("profilPSW");
        result.name = json.optString("provider");
        // The profile object itself is passed as the consumption root, so its "infoConsoPrimaire"
        // and "infoConsoSecondaire" are read.
        result.summary = ConsoJsonParser.parseInfoConso(json);

        if (result.active) {
            if (result.summary == null) {
                throw new CodedError(1);
            }
        }
        return result;
    }
}
