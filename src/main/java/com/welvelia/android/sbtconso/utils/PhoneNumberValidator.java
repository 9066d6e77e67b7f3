package com.welvelia.android.sbtconso.utils;

import java.util.regex.Pattern;

/**
 * Cette classe contient des méthodes utilitaires statiques pour la validation des numéros de téléphone.
 */
public class PhoneNumberValidator {
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    private static final com.a.a.a.c phoneUtil = com.a.a.a.c.a();

    private static String voicemailLabel = "Voicemail";

    private static String cachedPrefix = null;
    private static String cachedSuffix = null;

    private static String cachedFormat = null;
    private static String cachedDisplay = null;

    /**
     * Méthode permettant de valider un numéro de téléphone, analysé pour la région "FR".
     *
     * @param phoneNumber numéro à vérifier
     * @param internationalFormatSupport choisit la validation appliquée au numéro
     * @return retourne  <code>true</code> si le format du numero est valide
     */
    public static boolean isValidPhoneNumber(final String phoneNumber, final boolean internationalFormatSupport) {
        try {
            // Any com.a.a.a.b thrown by either call makes the result false.
            com.a.a.a.e.a_2 swissNumberProto = phoneUtil.a(phoneNumber, "FR");
            // The flag picks which check is applied; the call taking "FR" is used only when
            // internationalFormatSupport is true.
            return internationalFormatSupport ? phoneUtil.a(swissNumberProto, "FR") : phoneUtil.b(swissNumberProto);
        }  catch (com.a.a.a.b e) {
            return false;
        }
    }
}
