/*
 * Represents an amount with its unit and display label, and tells whether two quantities match for
 * the item and tariff comparisons.
 */
package com.welvelia.android.sbtconso.data.model.api;

import java.io.Serializable;

public class Quantity implements Serializable, Comparable {
    /**
     * Unit constants, each paired with the text label that fromLabel matches.
     */
    public static enum Unit {
        UNITE_KB("kilo"),
        UNITE_MB("mega"),
        UNITE_GB("giga"),
        UNITE_SECONDE("seconde"),
        UNITE_MINUTE("minute"),
        UNITE_HOUR("heure"),
        UNITE_DAY("jour"),
        UNITE_ABSOLUTE("absolute");

        private final String label;

        private Unit(String label) {
            this.label = label;
        }

        /**
         * Matches labels ignoring case, so "MEGA" gives UNITE_MB; an unknown label or null gives
         * null.
         */
        public static Quantity.Unit fromLabel(String label) {
            Quantity.Unit[] units = values();
            int count = units.length;

            for (int index = 0; index < count; ++index) {
                Quantity.Unit unitElem = units[index];
                if (unitElem.label.equalsIgnoreCase(label)) {
                    return unitElem;
                }
            }

            return null;
        }
    }

    public Unit unit;
    /**
     * Display text of the quantity, separate from the unit's own label; ConsoLine returns it as
     * the unit text.
     */
    public String label;
    public double amount;
    public String unitType;

    public Quantity(){
        this.amount = 0;
    }

    /**
     * Returns 0 when amount, unit and label all match, else -1, -2 or -3 for the first difference.
     * Amounts are compared exactly. The unit type is ignored, and the result is never positive.
     */
    public int compareQuantity(Quantity other){
        int differentsCount = 0x00;
        // Doubles are compared with !=, so 0.1 + 0.2 against 0.3 counts as a difference and
        // returns -1.
        if (this.amount != other.amount) {
            differentsCount = -1;
        } else if ((this.unit == null && other.unit != null)
                || (this.unit != null && other.unit == null)
                || (this.unit != null && other.unit != null) && !this.unit.equals(other.unit)) {
            differentsCount = -2;
        } else if ((this.label == null && other.label != null)
                || (this.label != null && other.label == null)
                || (this.label != null && other.label != null) && !this.label.equals(other.label)) {
            differentsCount = -3;
        }

        return differentsCount;
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast, so anything other than a Quantity throws ClassCastException.
        return compareQuantity((Quantity) o);
    }
}
