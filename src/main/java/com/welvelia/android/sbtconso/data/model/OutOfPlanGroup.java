/*
 * Holds the out-of-plan lines as one entry of a consumption group, with a configured heading and a
 * money total over its lines.
 */
package com.welvelia.android.sbtconso.data.model;

import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.dataaccess.ConfigRepository;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OutOfPlanGroup extends ConsoItem {
    private List<ConsoLine> lines;

    public OutOfPlanGroup(){
        lines = new ArrayList<ConsoLine>();
    }

    public List<ConsoLine> getLines(){
        return lines;
    }

    public void addLine(ConsoLine line){
        lines.add(line);
    }

    public String getLabel(){
        ConfigRepository repository = new ConfigRepository(BusinessConsoApplication.instance);
        ForfaitSettings settings = repository.loadConfiguration();
        return settings.getHorsLabel();
    }

    /**
     * Sums the consumed amounts, skipping lines with no consumed quantity or a negative amount.
     * Lines of 4.75 and 2.5 give "7.25 € HT", and no lines give "0 € HT". The "#.##" pattern
     * rounds to two decimals and drops trailing zeros, and the decimal separator follows the
     * default locale.
     */
    public String getTotalLabel(){
        double amount = 0;
        for(ConsoLine line : lines){
            amount = line.getItem().consumed != null && line.getItem().consumed.amount >= 0 ? amount + line.getItem().consumed.amount : amount;
        }
        DecimalFormat df = new DecimalFormat("#.##");
        String formatedPrice = df.format(amount) + " \u20ac HT";
        return formatedPrice;
    }
}
