/*
 * Wraps three account operations (getting a token, resetting a password and changing a password)
 * as static calls that each go through JsonRequest.requestJson. Each call turns the JSON reply
 * into a return value or a DetailedError. createToken authenticates with the caller's own login
 * and password. The two password operations instead authenticate with the fixed SERVICE_LOGIN and
 * SERVICE_PASSWORD and post a JSON body. Server error names read from a code field are translated
 * through ERROR_CODES into negative numbers, with a fallback number for each operation when a name
 * is not in the table. A null reply from JsonRequest is reported as -30 "No Network?".
 */
package com.welvelia.android.sbtconso.http.json;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.welvelia.android.sbtconso.utils.ConfigStrings;
import com.welvelia.android.sbtconso.exception.DetailedError;

public class AccountService {

    private static final String TAG = AccountService.class.getSimpleName();

    /**
     * The token path is the encryptName("ATU") string with the integer 3600 appended as text;
     * HttpClient compares that same prefix against SERVICE_PREFIX to let a 500 reply through for
     * decoding.
     */
    private static final String TOKEN_PATH = ConfigStrings.encryptName("ATU") + 3600;
    private static final String RESET_PATH = ConfigStrings.encryptName("RSU");
    private static final String CHANGE_PASSWORD_PATH = ConfigStrings.encryptName("CPU");

    /**
     * Fixed credentials sent as Basic authentication for the reset and change-password calls, in
     * place of the user's own.
     */
    private static final String SERVICE_LOGIN = ConfigStrings.encryptName("RSL");
    private static final String SERVICE_PASSWORD = ConfigStrings.encryptName("RSP");

    /**
     * Maps server error names to the codes thrown in DetailedError. Lookups use the exact,
     * case-sensitive key, and AUTHENTICATION_EXCEPTION and TECHNICAL_EXCEPTION share -34. A name
     * missing here falls back to -34 in createToken and to -40 in the two password calls.
     */
    private static final HashMap<String, Integer> ERROR_CODES = new HashMap<String, Integer>() {
        {
            put("ACCOUNT_LOCKED_EXCEPTION", new Integer(-33));
            put("BAD_CREDENTIALS_EXCEPTION", new Integer(-32));
            put("AUTHENTICATION_EXCEPTION", new Integer(-34));
            put("TECHNICAL_EXCEPTION", new Integer(-34));
            put("BadNotificationException", new Integer(-35));
            put("DisabledUserException", new Integer(-36));
            put("UserNotFoundException", new Integer(-37));
            put("LoginIsEmailContactException", new Integer(-38));
            put("NoRescueEmailException", new Integer(-39));
            put("InternalException", new Integer(-46));
            put("InvalidOldPasswordException", new Integer(-41));
            put("InvalidNewPasswordException", new Integer(-42));
            put("LockedUserException", new Integer(-43));
            put("AlreadyUsedPasswordException", new Integer(-44));
            put("InvalidParameterException", new Integer(-45));
            put("JSONParseException", new Integer(-47));
            put("NumberFormatException", new Integer(-48));
        }
    };

    /**
     * Sends a GET with no body, authenticated as login/password, and returns the token field of
     * the createToken object, or null when that field is absent. HttpClient rejects a 401 or 403
     * with -32 before this method sees any JSON.
     */
    public static final String createToken(String login, String password) throws DetailedError {

        // Call service
        JSONObject jsonResponse = JsonRequest.requestJson(TOKEN_PATH, login, password, null);
        if (jsonResponse == null) {
            throw new DetailedError("createToken", -30, "No Network?");
        }

        // A reply without a createToken object, for example an empty {} body, is reported as -34.
        JSONObject jsonResult = jsonResponse.optJSONObject("createToken");
        if (jsonResult == null) {
            throw new DetailedError("createToken", -34, "Server HS?");
        }

        // A code field means failure even if a token is also present. For example, code
        // BAD_CREDENTIALS_EXCEPTION throws -32 with the server's message, and an unknown code
        // throws -34.
        String errorCode = jsonResult.optString("code", null);
        if (errorCode != null) {
            String errorMsg = jsonResult.optString("message", null);
            Integer code = ERROR_CODES.get(errorCode);
            if (code != null) {
                throw new DetailedError("createToken", code.intValue(), errorMsg);
            }
            throw new DetailedError("createToken", -34, errorMsg);
        }
        return jsonResult.optString("token", null);
    }

    /**
     * Requests an SMS notification for the login and returns true only when the reply holds a
     * notification object; every other outcome is an exception, so it never returns false.
     */
    public static final boolean resetPassword(String login) throws DetailedError {
        // Prepare command
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("login", login);
            jsonRequest.put("notificationMedia", "SMS");
        } catch (JSONException je) {
        }

        // Call service
        JSONObject jsonResponse = JsonRequest.requestJson(RESET_PATH, SERVICE_LOGIN, SERVICE_PASSWORD, jsonRequest);
        if (jsonResponse == null) {
            throw new DetailedError("resetPassword", -30, "No Network?");
        }

        // A wsPasswordError without a code field is ignored, and the result then depends only on
        // the notification check below.
        JSONObject jsonError = jsonResponse.optJSONObject("wsPasswordError");
        if (jsonError != null) {
            String errorCode = jsonError.optString("code", null);
            if (errorCode != null) {
                String errorMsg = jsonError.optString("message", null);
                Integer code = ERROR_CODES.get(errorCode);
                if (code != null) {
                    throw new DetailedError("resetPassword", code.intValue(), errorMsg);
                }
                throw new DetailedError("resetPassword", -40, errorMsg);
            }
        }

        if (jsonResponse.optJSONObject("notification") != null) {
            return true;
        }

        // Any reply with neither a coded error nor a notification, including {}, ends as -40.
        throw new DetailedError("resetPassword", -40, "User Not Found?");
    }

    /**
     * Fails when there is no response or a wsPasswordError carries a code. Any other response
     * returns true.
     */
    public static final boolean changePassword(String login, String currentPwd, String newPwd) throws DetailedError {
        // Prepare command
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("login", login);
            jsonRequest.put("currentPassword", currentPwd);
            jsonRequest.put("newPassword", newPwd);
        } catch (JSONException je) {
        }

        // Call service
        JSONObject jsonResponse = JsonRequest.requestJson(CHANGE_PASSWORD_PATH, SERVICE_LOGIN, SERVICE_PASSWORD, jsonRequest);
        if (jsonResponse == null) {
            throw new DetailedError("changePassword", -30, "No Network?");
        } else {
            JSONObject jsonError = jsonResponse.optJSONObject("wsPasswordError");
            if (jsonError != null) {
                // A coded error maps through ERROR_CODES, for example InvalidOldPasswordException
                // gives -41, while names not in the table give -40.
                String errorCode = jsonError.optString("code", null);
                if (errorCode != null) {
                    String errorMsg = jsonError.optString("message", null);
                    Integer code = ERROR_CODES.get(errorCode);
                    if (code != null) {
                        throw new DetailedError("changePassword", code.intValue(), errorMsg);
                    }
                    throw new DetailedError("changePassword", -40, errorMsg);
                }
            }
        }
        return true;
    }
}
