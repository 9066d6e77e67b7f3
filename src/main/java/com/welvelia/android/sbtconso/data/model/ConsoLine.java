package com.welvelia.android.sbtconso.data.model;

import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.dataaccess.ConfigRepository;
import com.welvelia.android.sbtconso.data.model.api.ConsumptionItem;
import com.welvelia.android.sbtconso.data.model.api.DetailedItem;
import com.welvelia.android.sbtconso.data.model.api.Quantity;
import com.welvelia.android.sbtconso.utils.DataFormatter;

import java.text.DecimalFormat;

/**
 * Display wrapper around one consumption item. Every label getter reloads the configuration
 * through ConfigRepository rather than caching it.
 */
public class ConsoLine extends ConsoItem {
    private ConsumptionItem item;

    public ConsoLine(ConsumptionItem item) {
        this.item = item;
    }

    public ConsumptionItem getItem() {
        return item;
    }

    /**
     * Active items always get the out-of-plan label, whatever their service type. A null
     * serviceType throws here for inactive items.
     */
    public String getTitle() {
        ConfigRepository repository = new ConfigRepository(BusinessConsoApplication.instance);
        ForfaitSettings settings = repository.loadConfiguration();

        return item.active ? settings.getHorsLabel() :
          ((item.serviceType.equals(ConsumptionItem.ServiceType.DATA) ? settings.getDataLabel() :
            (item.serviceType.equals(ConsumptionItem.ServiceType.VOICE) ? settings.getVoiceLabel() : "Forfait")));
  }

    public String getOfferName(){
        ConfigRepository repository = new ConfigRepository(BusinessConsoApplication.instance);
        ForfaitSettings settings = repository.loadConfiguration();
        return item.name != null && !item.name.isEmpty() ? item.name : "Hors forfait ";
    }

    public String getServiceLabel(){
        ConfigRepository repository = new ConfigRepository(BusinessConsoApplication.instance);
        ForfaitSettings settings = repository.loadConfiguration();
        return item.serviceType.equals(ConsumptionItem.ServiceType.DATA) ? settings.getDataLabel() :
                (item.serviceType.equals(ConsumptionItem.ServiceType.VOICE) ? settings.getVoiceLabel() : "");
    }

    /**
     * A limit of zero or below short-circuits to the raw presentation text. With a blocking entry,
     * an empty presentation is returned as null instead.
     */
    public String getDescription(){
        if (item.limit != null && item.limit.amount <= 0.0D)
            return item.presentation;

        if (item instanceof DetailedItem){
            if (item.blocking != null && item.blocking.detail != null) {
            }
            return item.presentation;
        }

        if (item.blocking != null){
            String label = item.presentation;
            return label == null || label.length() == 0 ? null : label;
        }
        return item.presentation;
    }

    /**
     * The normalised amount is cast to int, so fractions are truncated; non-detailed items, and
     * detailed items missing the quantity, report 0.
     */
    public int getUsedAmount() {
        return !(item instanceof DetailedItem) || item.consumed == null ? 0 : (int)DataFormatter.normalizeToBaseUnit(
                item.consumed.unit, item.consumed.amount);
    }

    public int getIncludedAmount() {
        Quantity bound = getBound(true);
        return bound == null ? 0 : (int)DataFormatter.normalizeToBaseUnit(bound.unit, bound.amount);
    }

    public int getRemainingAmount() {
        Quantity bound = getBound(false);
        return bound == null ? 0 : (int)DataFormatter.normalizeToBaseUnit(bound.unit, bound.amount);
    }

    /**
     * The lower or upper bound of the tariff detail, or null when the item has none.
     */
    private Quantity getBound(boolean lower) {
        if (!(item instanceof DetailedItem) || ((DetailedItem)item).detail == null) {
            return null;
        }
        return lower ? ((DetailedItem)item).detail.lowerBound : ((DetailedItem)item).detail.upperBound;
    }

    /**
     * Shows the tariff's lower bound, or nothing when it is missing. Items without tariff detail
     * are shown as unlimited.
     */
    public String getAmountText(){
        Quantity bound = getBound(true);
        return item instanceof DetailedItem ? (bound == null ? "" : DataFormatter.formatAmount(bound.unit, bound.amount)) : "Illimité";
    }

    /**
     * Money amount of an out-of-plan line, written like the group total: 4.75 gives "4.75 € HT".
     */
    public String getDisplayedValue(){
        return new DecimalFormat("#.##").format(item.consumed.amount) + " \u20ac HT";
    }

    public String getNote(){
        return item instanceof DetailedItem && item.blocking != null && item.blocking.detail != null ? item.blocking.detail : "";
    }

    /**
     * Throws if the item has no consumed quantity.
     */
    public String getUnit(){
        return item.consumed.label;
    }

    public boolean isDataService(){
        return item.serviceType.equals(ConsumptionItem.ServiceType.DATA);
    }

}
