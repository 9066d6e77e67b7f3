/*
 * Adds tariff detail to a consumption item. ConsoLine reads the detail's lower and upper bounds
 * for the included and remaining amounts and for the amount text. ConsoLine shows the used amount
 * and the blocking note only for this subtype.
 */
package com.welvelia.android.sbtconso.data.model.api;

public class DetailedItem extends ConsumptionItem {
    /**
     * May be null; ConsoLine then reports zero included and remaining amounts and an empty amount
     * text.
     */
    public Tariff detail;

    /**
     * Repeats the base comparison with the same fields, order and codes: rank -1, name -2,
     * presentation -3, variant -4, exceeded -5, consumed -6, limit -7, blocking detail -9, forfaitOnly -10. The
     * tariff detail is not compared, so two items differing only in tariff return 0. serviceCode,
     * serviceType and active are ignored too.
     */
    @Override
    public int compareItems(ConsumptionItem consumptionItem) {
        int differentsCount= 0;

        // As in the base class, the first mismatch ends the chain: equal rank and name with a
        // different presentation give -3.
        if (rank != consumptionItem.rank){
            differentsCount = -1;
        }else if ((name == null && consumptionItem.name != null) ||
                (name != null && consumptionItem.name == null) ||
                (name != null && consumptionItem.name != null && !name.equals(consumptionItem.name))){
            differentsCount = -2;
        }else if ((presentation == null && consumptionItem.presentation != null) ||
                (presentation != null && consumptionItem.presentation == null) ||
                (presentation != null && consumptionItem.presentation != null && !presentation.equals(consumptionItem.presentation))){
            differentsCount = -3;
        }else if ((variant == null && consumptionItem.variant != null) ||
                (variant != null && consumptionItem.variant == null) ||
                (variant != null && consumptionItem.variant != null && !variant.equals(consumptionItem.variant))){
            differentsCount = -4;
        }else if (exceeded != consumptionItem.exceeded){
            differentsCount = -5;
        }else if ((consumed == null && consumptionItem.consumed != null) ||
                (consumed != null && consumptionItem.consumed == null) ||
                (consumed != null && consumptionItem.consumed != null && consumed.compareQuantity(consumptionItem.consumed) < 0)){
            // A consumed amount of 2.0 against 2.5 differs and gives -6. Quantities with equal
            // amount, unit and label but a different unit type still pass.
            differentsCount = -6;
        }else if ((limit == null && consumptionItem.limit != null) ||
                (limit != null && consumptionItem.limit == null) ||
                (limit != null && consumptionItem.limit != null && limit.compareQuantity(consumptionItem.limit) < 0)){
            differentsCount = -7;
        }else if ((blocking == null && consumptionItem.blocking != null) ||
                (blocking != null && consumptionItem.blocking == null) ||
                (blocking != null && consumptionItem.blocking != null &&
                        ((blocking.detail == null && consumptionItem.blocking.detail != null) ||
                                (blocking.detail != null && consumptionItem.blocking.detail == null) ||
                                (blocking.detail != null && consumptionItem.blocking.detail != null && !blocking.detail.equals(consumptionItem.blocking.detail))))){
            // Only the blocking detail text is compared, not counts, keys or the unlocked flag.
            differentsCount = -9;
        }else if (forfaitOnly != consumptionItem.forfaitOnly){
            differentsCount = -10;
        }

        return differentsCount;
    }

    @Override
    public int compareTo(Object o) {
        // The argument is cast to ConsumptionItem, so a plain item and a detailed one can be
        // compared in either direction.
        return compareItems((ConsumptionItem) o);
    }
}
