/*
 * Turns a short name into a configuration string. The name's hashCode selects one of six fixed hex
 * strings, which is passed to the inherited decryptManagerValue, and that call's result is
 * returned. The constructor is protected, so outside code calls the method statically. A name that
 * matches no case yields null, and so does any failure.
 */
package com.welvelia.android.sbtconso.utils;

import com.welvelia.android.device.identity.ApplicationPrefs;

/**
 * Cette classe représente une collection staticque de strings cryptées et des méthodes pour les decrypter.
 */

public class ConfigStrings extends ApplicationPrefs {
    private static final String tag = ConfigStrings.class.getSimpleName();

    // Sélection par hashCode de la clef, sans comparaison de la chaîne
    public static String encryptName(final String cleartext) {
        // A null name throws on hashCode. That exception, like any thrown by decryptManagerValue,
        // lands in the empty catch, so the caller sees null in both cases.
        try {
            switch (cleartext.hashCode()) {
                case 65154:
                    return decryptManagerValue(
                            "C1CABDF4DB3B34CEEC190C8A217226EE3754BA506829B35AB6FDCA6F9E18614A94CB761C2CB2E2EE12BEB0C77C3649B19D3AF97EECB921C5BB418068529C7F175B447CB17D2DB347EA84D75930C31C5B");
                case 66952:
                    return decryptManagerValue(
                            "C1CABDF4DB3B34CEEC190C8A217226EE2F4A7B4E20E415F45A3E34D400E12E968A3931519BBCEEE9E9E399A3126A150323043F3BCFEE13DE42861B0D0B48B221D15131216D1F006260F2CFA2A421BF14");
                case 81451:
                    return decryptManagerValue(
                            "7F39399F15F3164AB5C7BF12107914A4BE27F053B00AA96F3CCB9A5B49DE4496");
                case 81455:
                    return decryptManagerValue(
                            "7E03BAFF0EA6B5F599E37FC3F44F7977");
                case 81460:
                    return decryptManagerValue(
                            "C1CABDF4DB3B34CEEC190C8A217226EE2F4A7B4E20E415F45A3E34D400E12E968A3931519BBCEEE9E9E399A3126A15035C50E0EBDC884A763B1963E3D5E8F6AA60E44F13D215A80BD232144F914DE661");
                case 1285669199:
                    return decryptManagerValue(
                            "CA4B6492BD0F50D22656FF2657C8F40C5A063F6C553E326EA8B716157A48FAA4");
                // Unmatched hashes leave the switch and reach the shared null return.
                default:
                    break;
            }
        } catch (Exception pfe) {
        }
        return null;
    }

    protected ConfigStrings() {
        super(null);
    }
}
