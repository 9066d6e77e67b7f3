package com.welvelia.android.sbtconso.utils;

import android.text.format.DateFormat;

import java.util.Date;

/**
 * Cette classe contient des méthodes utilitaires diverses sur la gestion des dates
 */
public class DateUtils {

    private final static String tag = DateUtils.class.getSimpleName();

    /**
     * Formate une date en string
     *
     * @param timestamp un timestamp
     * @return la date formattée en string
     */
    public static String formatDate(long timestamp) {
        // Day and month are zero-padded to two digits, and the date is taken in the device's
        // default time zone.
        return DateFormat.format("dd/MM/yyyy", new Date(timestamp)).toString();
    }

}
