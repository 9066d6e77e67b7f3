/*
 * Describes a tariff's bounds and tiers, which ConsoLine reads through DetailedItem, and compares
 * two tariffs field by field.
 */
package com.welvelia.android.sbtconso.data.model.api;

import java.io.Serializable;
import java.util.List;

public class Tariff implements Serializable,Comparable {
    public String code;
    public String extension;
    public String name;
    /**
     * ConsoLine uses upperBound as the remaining amount, and lowerBound as both the included
     * amount and the amount text.
     */
    public Quantity upperBound;
    public Quantity lowerBound;
    public List<Quantity> tiers;

    /**
     * Returns 0 when bounds, code and tiers match, else a negative code: upper bound -1, lower
     * bound -2, code -3, tiers null on one side only or of different size -4, first differing tier
     * -5. Extension and name are ignored, and the result is never positive.
     */
    public int compareDetails(Tariff tariff) {
        int differentsCount = 0;

        // Quantities are tested with != 0 here, which has the same effect as the item comparison's
        // < 0 because compareQuantity is never positive.
        if ((upperBound == null && tariff.upperBound != null) ||
                (upperBound != null && tariff.upperBound == null) ||
                (upperBound != null && tariff.upperBound != null && upperBound.compareQuantity(tariff.upperBound) != 0)){
            differentsCount = -1;
        }else if ((lowerBound == null && tariff.lowerBound != null) ||
                (lowerBound != null && tariff.lowerBound == null) ||
                (lowerBound != null && tariff.lowerBound != null && lowerBound.compareQuantity(tariff.lowerBound) != 0)){
            differentsCount = -2;
        }else if ((code == null && tariff.code != null) ||
                (code != null && tariff.code == null) ||
                (code != null && tariff.code != null && !code.equals(tariff.code))){
            differentsCount = -3;
        }else if ((tiers == null && tariff.tiers != null) ||
                (tiers != null && tariff.tiers == null)){
            differentsCount = -4;
        }else if (tiers != null && tariff.tiers != null){
            if (tiers.size() == tariff.tiers.size()){
                for (int i = 0; i < tiers.size(); i++){
                    if (tiers.get(i).compareQuantity(tariff.tiers.get(i)) != 0){
                        return -5;
                    }
                }
                return differentsCount;
            }
            differentsCount = -4;
        }

        return differentsCount;
    }

    @Override
    public int compareTo(Object o) {
        // Casts the argument to Tariff.
        return compareDetails((Tariff) o);
    }
}
