/*
 * Stand-in for the account service (sbtconso AccountService / JsonRequest): createToken (GET with the
 * user's Basic credentials), resetPassword (POST {login, notificationMedia}) and changePassword
 * (POST {login, currentPassword, newPassword}), on the accounts of accounts.txt. The reset and
 * change calls carry the application's service account as Basic credentials; its value is not
 * known here, so only its presence is checked. A changed password is the one that createToken and
 * the consumption stand-in accept from then on. With the setting changePasswordAnswer=empty, the
 * change call answers an empty body. Reached as a proxy (see StandInServer).
 */
package com.welvelia.android.stubs;

import java.io.IOException;
import java.util.UUID;

class AccountStandIn {

    private final StandInData data;

    AccountStandIn(StandInData data) {
        this.data = data;
    }

    void createToken(StandInServer.Request req) throws IOException {
        String[] credentials = req.basic();
        if (credentials == null) {
            StandInServer.send(req.ex, 401, "application/json", "{\"error\":\"authentication required\"}");
        } else if (data.authenticate(credentials[0], credentials[1]) == null) {
            // The application reads the token service's 500 answers like 200 ones.
            StandInServer.send(req.ex, 500, "application/json", "{\"createToken\":{\"code\":\"BAD_CREDENTIALS_EXCEPTION\","
                    + "\"message\":\"Identifiant ou mot de passe incorrect\"}}");
        } else {
            StandInServer.send(req.ex, 200, "application/json", "{\"createToken\":{\"token\":"
                    + Json.quote(UUID.randomUUID().toString()) + ",\"expiresIn\":3600}}");
        }
    }

    void resetPassword(StandInServer.Request req) throws IOException {
        if (req.basic() == null) {
            StandInServer.send(req.ex, 401, "application/json", "{\"error\":\"authentication required\"}");
            return;
        }
        String login = req.jsonField("login");
        StandInData.Account account = data.account(login);
        if (login == null || login.isEmpty()) {
            error(req, "InvalidParameterException", "Identifiant manquant");
        } else if (account == null) {
            error(req, "UserNotFoundException", "Utilisateur inconnu");
        } else if (!"SMS".equals(req.jsonField("notificationMedia"))) {
            error(req, "BadNotificationException", "Moyen de notification non pris en charge");
        } else {
            String masked = login.substring(0, 2) + "******" + login.substring(login.length() - 2);
            StandInServer.send(req.ex, 200, "application/json",
                    "{\"notification\":{\"media\":\"SMS\",\"destination\":" + Json.quote(masked) + "}}");
        }
    }

    void changePassword(StandInServer.Request req) throws IOException {
        if (req.basic() == null) {
            StandInServer.send(req.ex, 401, "application/json", "{\"error\":\"authentication required\"}");
            return;
        }
        StandInData.Account account = data.account(req.jsonField("login"));
        String current = req.jsonField("currentPassword");
        String next = req.jsonField("newPassword");
        if ("empty".equals(data.get("changePasswordAnswer"))) {
            StandInServer.send(req.ex, 200, "application/json", "");
        } else if (account == null) {
            error(req, "UserNotFoundException", "Utilisateur inconnu");
        } else if (data.authenticate(account.login, current) == null) {
            error(req, "InvalidOldPasswordException", "Mot de passe actuel incorrect");
        } else if (next.equals(current)) {
            error(req, "AlreadyUsedPasswordException", "Mot de passe déjà utilisé");
        } else if (!data.acceptsNewPassword(next)) {
            error(req, "InvalidNewPasswordException", "Nouveau mot de passe invalide");
        } else {
            data.changePassword(account, next);
            StandInServer.send(req.ex, 200, "application/json", "{\"changePassword\":{\"status\":\"OK\"}}");
        }
    }

    private static void error(StandInServer.Request req, String code, String message) throws IOException {
        StandInServer.send(req.ex, 200, "application/json", "{\"wsPasswordError\":{\"code\":" + Json.quote(code)
                + ",\"message\":" + Json.quote(message) + "}}");
    }
}
