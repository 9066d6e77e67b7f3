/*
 * Maps numeric error codes to string resource ids for a dialog's message and title, and decides
 * whether that dialog finishes its activity. ErrorDialogHelper calls all three methods for one
 * code when it builds a dialog. Each method is a plain switch with no state.
 */
package com.welvelia.android.sbtconso.utils;

import com.welvelia.android.sbtconso.R;

/**
 * Permet la correspondance entre le code d'erreur et le message localisé à afficher à l'utilisateur
 */
public class ErrorMessages {

    /**
     * Several codes share one message, for example -67 and -42, or -40, -30, 0, 2 to 6 and 9. Any
     * code not listed, such as 7 or -140, gets error_generic_launched.
     */
    public static int getErrorMessage(int errorCode) {
        switch (errorCode) {
            case -106:
                return R.string.error_connection;
            case -105:
                return R.string.error_service_request;
            case -104:
                return R.string.error_service_connection;
            case -103:
                return R.string.error_service_down;
            case -100:
                return R.string.error_bad_request;
            case -90:
                return R.string.error_login_gp;
            case -72:
                return R.string.error_Authent_server;
            case -71:
                return R.string.error_BAD_CREDENTIALS2;
            case -70:
                return R.string.reset_pwd_error;
            case -69:
                return R.string.change_pwd_error;
            case -68:
                return R.string.change_pwd_error_saisie;
            case -67:
            case -42:
                return R.string.error_NewPasswordInvalid;
            case -66:
                return R.string.error_login_min_ten_digit;
            case -63:
                return R.string.error_MISMATCH_PASSWORDS;
            case -62:
                return R.string.error_NewPasswordEmpty;
            case -61:
                return R.string.error_PasswordEmpty;
            case -60:
                return R.string.login_empty_value;
            case -48:
            case -37:
            case -36:
                return R.string.error_UserException;
            case -47:
                return R.string.error_JSONParseException;
            case -46:
                return R.string.error_InternalException;
            case -45:
                return R.string.error_InvalidParameterException;
            case -44:
                return R.string.error_AlreadyUsedPasswordException;
            case -43:
            case -33:
                return R.string.error_AUTH_ACCOUNT_LOCKED;
            case -41:
                return R.string.error_OldPasswordInvalid;
            case -40:
            case -30:
            // Zero and small positive codes sit beside negative ones here. Codes 1 and 8 have
            // their own messages below.
            case 0:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
                return R.string.error_BAD_UNKNOWN;
            case -35:
                return R.string.error_BadNotificationException;
            case -34:
                return R.string.error_OTHER_AUTH_ERROR;
            case -32:
            case 1:
                return R.string.error_BAD_CREDENTIALS;
            case -31:
                return R.string.error_OTHER_NETWORK_ERROR;
            case 8:
                return R.string.error_BAD_PROFILE_NOT_ELLIGIBLE;
            default:
                return R.string.error_generic_launched;
        }
    }

    /**
     * Only the eight listed codes get the warning title. All others, including codes with a
     * specific message such as -106, use the generic title.
     */
    public static int getErrorTitle(int errorCode) {
        switch (errorCode) {
            case -140:
            case -68:
            case -67:
            case -66:
            case -63:
            case -62:
            case -61:
            case -60:
                return R.string.error_title_warning;
            default:
                return R.string.error_title_generic;
        }
    }

    /**
     * The switch has only a default branch, so every code returns false. In ErrorDialogHelper the
     * OK button then dismisses the dialog without finishing the activity.
     */
    public static boolean isCancelable(int errorCode) {
        switch (errorCode) {
            default:
                return false;
        }
    }
}
