/*
 * Holds one account summary split into four item lists, with current and previous headers that
 * supply its title, id and billing timestamp.
 */
package com.welvelia.android.sbtconso.data.model.api;

import java.util.ArrayList;
import java.util.List;

public class Summary extends Report {

    public Header current;
    public Header previous;
    /**
     * The lists start empty rather than null.
     */
    public List<ConsumptionItem> fixedItems = new ArrayList<>();
    public List<ConsumptionItem> dataItems = new ArrayList<>();
    public List<ConsumptionItem> voiceItems = new ArrayList<>();
    public List<ConsumptionItem> otherItems = new ArrayList<>();

    private Header findLatestDetail(){
        return null;
    }

    @Override
    public String getTitle(){
        // Prefers the current header and falls back to the previous one, returning null when both
        // are missing.
        return current != null ? current.title : (previous != null ? previous.title : null);
    }

    @Override
    public String getId(){
        return current != null ? current.id : (previous != null ? previous.id : null);
    }

    public Header getPrevious(){
        return previous;
    }

    public Header getHeader(){
        return current != null ? current : previous;
    }

    /**
     * Unlike the title, the timestamp prefers the previous header. findLatestDetail returns null,
     * so without a positive previous timestamp the result is the current time; a previous
     * timestamp of zero also falls through to it.
     */
    public long getTimestamp(){
        Header previous = getPrevious();
        if (previous != null && previous.timestamp > 0) {
            return previous.timestamp;
        } else {
            Header latestDetailHeader = findLatestDetail();
            if (latestDetailHeader != null && latestDetailHeader.timestamp > 0) {
                return latestDetailHeader.timestamp;
            } else {
                // Fall back to the current time
                return System.currentTimeMillis();
            }
        }
    }

    public List<ConsumptionItem> getFixedItems(){
        return fixedItems;
    }

    public List<ConsumptionItem> getDataItems(){
        return dataItems;
    }

    public List<ConsumptionItem> getVoiceItems(){
        return voiceItems;
    }

    public List<ConsumptionItem> getOtherItems(){
        return otherItems;
    }



}
