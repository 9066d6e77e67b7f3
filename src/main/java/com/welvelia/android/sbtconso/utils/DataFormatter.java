package com.welvelia.android.sbtconso.utils;

import com.welvelia.android.sbtconso.data.model.api.Quantity;

import java.text.DecimalFormat;

/**
 * Utilitaire d'affichage des consommations
 */
public class DataFormatter {

    /**
     * Cette classe stocke le différent composant du format
     */
    private static class SizeParts {

        double gigabytes;
        double megabytes;
        double kilobytes;

        public SizeParts(double gigabytes, double megabytes, double kilobytes) {
            this.gigabytes = gigabytes;
            this.megabytes = megabytes;
            this.kilobytes = kilobytes;
        }
    }

    /**
     * Cette classe stocke le différent composant du format
     */
    private static class DurationParts {

        int hours;
        int minutes;
        int seconds;

        public DurationParts(int hours, int minutes, int seconds) {
            this.hours = hours;
            this.minutes = minutes;
            this.seconds = seconds;
        }
    }

    /**
     * Retourne la valeur d'un item convertie en unité de base (Ko ou secondes)
     *
     * @param unit l'unité
     * @param value la taille de l'item
     * @return size la valeur convertie
     */
    public static double normalizeToBaseUnit(final Quantity.Unit unit , final double value) {
        // Sizes come out in Ko, so 2 Mo gives 2048. Durations come out in seconds, so 1 day gives
        // 86400. A null unit keeps the value as is, and any unlisted unit gives 0.
        double valueInKb;
        if (unit == null
                || unit.equals(Quantity.Unit.UNITE_KB)) {
            // Valeur par defaut
            valueInKb = value;
        } else if (unit.equals(Quantity.Unit.UNITE_MB)) {
            valueInKb = value * 1024;
        } else if (unit.equals(Quantity.Unit.UNITE_GB)) {
            valueInKb = value * 1024 * 1024;
        } else if (unit.equals(Quantity.Unit.UNITE_SECONDE)) {
            valueInKb = value;
        } else if (unit.equals(Quantity.Unit.UNITE_MINUTE)) {
            valueInKb = value * 60;
        } else if (unit.equals(Quantity.Unit.UNITE_HOUR)) {
            valueInKb = value * 3600;
        } else if (unit.equals(Quantity.Unit.UNITE_DAY)) {
            valueInKb = value * 24 * 3600;
        } else {
            valueInKb = 0;
        }
        return valueInKb;
    }

    /** Retourne une représentation d'une consommation exprimée en unitée de base.
     *
     * @param unit en unité de base : seconde, Ko, minute, heure, jour
     * @param value exprimée en unité  de base dans l'unité indiquée ci-dessus
     * @return la chaine représentant la consommation.
     */
    public static String formatAmount(final Quantity.Unit unit, final double value) {
        // unit must not be null. Duration units take this branch and every other unit is formatted
        // as a data size.
        if ( unit.equals(Quantity.Unit.UNITE_SECONDE)
                || unit.equals(Quantity.Unit.UNITE_MINUTE)
                || unit.equals(Quantity.Unit.UNITE_HOUR)
                || unit.equals(Quantity.Unit.UNITE_DAY)) {
            // Formattage des durées
            DurationParts durationParts = DataFormatter.splitDuration(unit, value);
            String minutes = "";
            if (durationParts.minutes > 0) {
                minutes = (durationParts.minutes < 10) ? "0"+durationParts.minutes : ""+durationParts.minutes;
            }
            // Minutes and seconds are zero-padded to two digits and only shown when non-zero: 3725 s
            // gives 1h02, 3600 s gives 1h, 150 s gives 2min30 and 30 s gives 30sec.
            if (durationParts.hours > 0) {
                // Si au moins une heure affichage ..h..
                return durationParts.hours+"h"+minutes;
            } else if (durationParts.minutes > 0) {
                String seconds = durationParts.seconds > 0 ? (durationParts.seconds < 10 ? "0" : "") + durationParts.seconds : "";
                return durationParts.minutes + "min" + seconds;
            } else {
                return durationParts.seconds + "sec";
            }
        }
        // Formattage Data
        SizeParts sizeParts = DataFormatter.splitDataSize(unit, value);
        // Leftover megabytes are counted in Go. For example, 1536 Mo splits into 1 Go and 512 Mo,
        // which shows as 1.5Go.
        if (sizeParts.gigabytes > 0) {
            DecimalFormat format = new DecimalFormat("#.##"); // deux chiffres..., si nombre entier il ne l'affiche pas
            return format.format(
                    sizeParts.gigabytes + (sizeParts.megabytes / 1024)) + "Go";
        } else if (sizeParts.megabytes > 0) {
            // The parts from splitDataSize are whole numbers, so Mo and Ko print without decimals.
            // The decimal separator follows the default locale.
            DecimalFormat format = new DecimalFormat("#.##");
            return format.format(sizeParts.megabytes) + "Mo";
        } else {
            DecimalFormat format = new DecimalFormat("#.##");
            return format.format(
                    sizeParts.kilobytes) + "Ko";
        }

    }

    /**
     * Retourne un objet avec les index Gigabytes, megabytes, kilobytes
     *
     * @param unit une unité de taille (Ko, Mo, Go)
     * @param value une valeur numérique de taille
     * @return un objet deDataSizeParts
     */
    public static SizeParts splitDataSize(final Quantity.Unit unit, final double value) {
        // unit must not be null. A unit other than KB, MB or GB leaves 0 and ends up as 0Ko.
        double valueInKb = 0;
        if (unit.equals(Quantity.Unit.UNITE_KB)) {
            valueInKb = value;
        }
        if (unit.equals(Quantity.Unit.UNITE_MB)) {
            valueInKb = value * 1024;
        }
        if (unit.equals(Quantity.Unit.UNITE_GB)) {
            valueInKb = value * 1024 * 1024;
        }

        // The cast applies before the division, so fractions of a Ko are dropped and values above
        // Integer.MAX_VALUE are capped there. For example, 1572864 Ko gives 1 Go, then 512 Mo and
        // 0 Ko.
        int gigabytes = ((int)valueInKb/(1024*1024));
        if (gigabytes > 0) {
            valueInKb = valueInKb - gigabytes * 1024 * 1024;
        }
        int megabytes = ((int)valueInKb/(1024));
        if (megabytes > 0) {
            valueInKb = valueInKb - megabytes * 1024;
        }
        int kilobytes = (int)valueInKb;

        return new SizeParts(gigabytes, megabytes, kilobytes);
    }

    /**
     * Retourne un objet avec les index hour, minute, secondes à partir d'une taille
     *
     * @param unit une unité de temps (sec, min, hours, days)
     * @param value une valeur dans une unité de temps
     * @return un obkets d eDurationParts
     */
    private static DurationParts splitDuration(final Quantity.Unit unit, final double value) {

        // A unit other than the four duration units leaves 0 seconds.
        double valueInSecond = 0;
        if (unit.equals(Quantity.Unit.UNITE_SECONDE)) {
            valueInSecond = value;
        }
        if (unit.equals(Quantity.Unit.UNITE_MINUTE)) {
            valueInSecond = value * 60;
        }
        if (unit.equals(Quantity.Unit.UNITE_HOUR)) {
            valueInSecond = value * 3600;
        }
        if (unit.equals(Quantity.Unit.UNITE_DAY)) {
            valueInSecond = value * 24 * 3600;
        }

        // 150 s gives 0 h, 2 min and 30 s. Fractions of a second are truncated at the end.
        int hours = (int)(valueInSecond/(3600));
        if (hours > 0) {
            valueInSecond = valueInSecond - hours * 3600;
        }

        int minutes = (int)(valueInSecond/(60));
        if (minutes > 0) {
            valueInSecond = valueInSecond - minutes * 60;
        }

        return new DurationParts(hours, minutes, (int)valueInSecond);
    }
}
