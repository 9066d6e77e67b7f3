package com.welvelia.android.sbtconso.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.regex.Pattern;

/**
 * Cette classe contient des méthodes utilitaires statiques pour la validation des numéros de téléphone.
 */
public class PhoneNumberValidator {
    private static final Pattern digitsPattern = Pattern.compile("\\d+");

    private static final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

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
            // A number that can't be parsed makes the result false.
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, "FR");
            // The flag picks which check is applied; the call taking "FR" is used only when
            // internationalFormatSupport is true.
            return internationalFormatSupport ? phoneUtil.isValidNumberForRegion(numberProto, "FR") : phoneUtil.isValidNumber(numberProto);
        }  catch (NumberParseException e) {
            return false;
        }
    }
}
