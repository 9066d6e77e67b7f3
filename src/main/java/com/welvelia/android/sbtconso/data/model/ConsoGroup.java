/*
 * Builds the ordered list of entries shown for one consumption summary and lets a caller step
 * through it. update(Summary) stores the summary's timestamp and calls populate. populate loads
 * the plan settings and keeps the data, voice and out-of-plan items whose service code is
 * configured, wrapping each one in a ConsoLine. It sorts each section by the position of its code
 * in the configured list, then joins the sections in the configured key order. The result replaces
 * lines, and next, previous, hasNext and hasPrevious move the single cursor position over it.
 */
package com.welvelia.android.sbtconso.data.model;

import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.dataaccess.ConfigRepository;
import com.welvelia.android.sbtconso.data.model.api.ConsumptionItem;
import com.welvelia.android.sbtconso.data.model.api.Summary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConsoGroup implements Comparable {
    private long timestamp;
    private String title;
    private String subtitle;
    private String msisdn;
    /**
     * Cursor into lines used by next and previous; it starts at 0 and is clamped so it stays on an
     * existing index.
     */
    private int position;
    /**
     * Mixed entries: ConsoLine objects for data, voice and other items, plus the OutOfPlanGroup
     * for the out-of-plan section.
     */
    private List<ConsoItem> lines;
    private OutOfPlanGroup outOfPlan;
    private List<ConsoLine> dataLines;
    private List<ConsoLine> voiceLines;
    private List<ConsoLine> otherLines;

    public ConsoGroup(){
        timestamp = 0;
        position =  0;
        lines = new ArrayList<ConsoItem>();
        outOfPlan = new OutOfPlanGroup();
        dataLines = new ArrayList<ConsoLine>();
        voiceLines = new ArrayList<ConsoLine>();
        otherLines = new ArrayList<ConsoLine>();
    }

    public long getTimestamp(){
        return  this.timestamp;
    }

    public void setTimestamp(long timestamp){
        this.timestamp = timestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle){
        this.subtitle = subtitle;
    }

    public void setMsisdn(String msisdn){
        this.msisdn = msisdn;
    }

    /**
     * Sets the text shown as the last update.
     */
    public void update(String title){
        setTitle(title);
    }

    /**
     * Takes the billing date and the cards of the summary.
     */
    public void update(Summary summary){
        setTimestamp(summary.getTimestamp());
        populate(summary);
    }

    /**
     * Reads the settings through a new ConfigRepository on each call, so a changed stored
     * configuration applies the next time a summary is populated.
     */
    public void populate(Summary summary){
        ConfigRepository repository = new ConfigRepository(BusinessConsoApplication.instance);
        ForfaitSettings settings = repository.loadConfiguration();

        // The order keys are split on commas without trimming, so "voice, data" yields " data",
        // which matches no case below; data lines are then appended by the fallback after the
        // loop.
        List<String> orderList =  Arrays.asList(settings.getOrderKeys().split(","));
        List<ConsumptionItem> outOfPlanList = summary.getFixedItems();
        List<ConsumptionItem> dataList = summary.getDataItems();
        List<ConsumptionItem> voiceList = summary.getVoiceItems();
        List<ConsumptionItem> otherList = summary.getOtherItems();
        List<String> horsCodeList = Arrays.asList(settings.getHorsCodes());
        List<String> dataCodeList = Arrays.asList(settings.getDataCodes());
        List<String> voiceCodeList = Arrays.asList(settings.getVoiceCodes());
        List<ConsoItem> orderedLines = new ArrayList<ConsoItem>();

        // Data items are kept only when their code is in dataCodeList. Items whose name
        // contains "ajustable" are also dropped unless something was consumed.
        for(ConsumptionItem s : dataList){
            if (dataCodeList.contains(s.serviceCode.name())){
                if (s.name.toLowerCase().contains("ajustable")){
                    if (s.consumed.amount > 0){
                        dataLines.add(new ConsoLine(s));
                    }
                }else{
                    dataLines.add(new ConsoLine(s));
                }
            }
        }

        // Voice items follow the same code filter and "ajustable" rule as data items.
        for(ConsumptionItem s : voiceList){
            if (voiceCodeList.contains(s.serviceCode.name())){
                if (s.name.toLowerCase().contains("ajustable")){
                    if (s.consumed.amount > 0){
                        voiceLines.add(new ConsoLine(s));
                    }
                }else{
                    voiceLines.add(new ConsoLine(s));
                }
            }
        }

        // Out-of-plan items are filtered by code only; a zero amount does not drop them.
        for(ConsumptionItem s : outOfPlanList){
            if (horsCodeList.contains(s.serviceCode.name())){
                outOfPlan.addLine(new ConsoLine(s));
            }
        }

        // Other items pass without a code filter and are not sorted, so they stay in summary
        // order.
        for(ConsumptionItem s : otherList){
            otherLines.add(new ConsoLine(s));
        }

        // Each section is ordered by where its service code sits in the configured list;
        // Collections.sort is stable, so items sharing a code keep their summary order.
        Collections.sort(dataLines,new LineComparator(dataCodeList.toArray(new String[0])));
        Collections.sort(voiceLines,new LineComparator(voiceCodeList.toArray(new String[0])));
        // getLines returns the group's own list, so this sorts the out-of-plan lines in place.
        Collections.sort(outOfPlan.getLines(),new LineComparator(horsCodeList.toArray(new String[0])));

        boolean dataAdded = false;
        boolean voiceAdded = false;
        boolean horsAdded = false;

        // Keys other than the four cases are ignored, and a key listed twice adds its section
        // twice. With the default "voice,data,hors", voice lines come first, then data lines, then
        // the out-of-plan group.
        for(String key : orderList){
            switch(key){
                case "data" :
                    orderedLines.addAll(dataLines);
                    dataAdded = true;
                    break;
                case "voice" :
                    orderedLines.addAll(voiceLines);
                    voiceAdded = true;
                    break;
                // Other lines are included only through this key and have no fallback below, so
                // the default order leaves them out.
                case "undefined" :
                    orderedLines.addAll(otherLines);
                    break;
                case "hors":
                    // The out-of-plan group goes in as one entry even when it holds no lines.
                    orderedLines.add(outOfPlan);
                    horsAdded = true;
                    break;
            }
        }

        // Sections missing from the configured order are appended at the end
        if (!dataAdded) {
            orderedLines.addAll(dataLines);
        }
        if (!voiceAdded) {
            orderedLines.addAll(voiceLines);
        }
        // Together with the "hors" case, this puts the out-of-plan entry into lines on every call,
        // so lines is never empty after populate.
        if (!horsAdded) {
            orderedLines.add(outOfPlan);
        }

        lines = orderedLines;
    }

    public int compareWith(ConsoGroup other){
        int flag = 1;
        boolean equals = lines.size()  == other.lines.size();
        if (equals)
            flag |= 1;

        for(int i=0; flag != 0 && lines != null && i < lines.size(); i++){

        }

        return 0;
    }

    @Override
    public int compareTo(Object other) {
        return compareWith((ConsoGroup) other);
    }

    public int getCount(){
            return lines.size();
    }

    /**
     * Returns null for an empty list and does not move the cursor.
     */
    public ConsoItem getFirst(){
        return lines.size() > 0 ? lines.get(0): null;
    }

    /**
     * At the last entry the cursor stays put and the same entry is returned again; otherwise it
     * advances first. With three entries and position 2, next returns entry 2 once more.
     */
    public ConsoItem next(){
        if (position + 1 < lines.size()){
            ++position;
        }
        return lines.get(position);
    }

    /**
     * Mirror of next: at position 0 it returns entry 0 again.
     */
    public ConsoItem previous(){
        if (position >= 1){
            --position;
        }
        return lines.get(position);
    }

    /**
     * True until the cursor reaches the last index; with three entries it is false only at
     * position 2.
     */
    public boolean hasNext(){
        return position !=  (lines.size() - 1);
    }

    public boolean hasPrevious(){
        return position != 0;
    }

    /**
     * Orders ConsoLine objects by the index of their service code name in order.
     */
    private class LineComparator implements Comparator{
        private String[] order;

        LineComparator(String[] orderList){
            order = orderList;
        }

        /**
         * A code absent from order keeps index 0, the same as the first code, and a code listed
         * twice takes its later index. With order PTR,OTR,CTR, a CTR line against a PTR line gives
         * 2 - 0 = 2, so the CTR line sorts after the PTR line.
         */
        public int compareLines(ConsoLine c1,ConsoLine c2){
            int index = 0;
            int index1 = 0;
            int index2 = 0;

            for(String s : order){
                if (c1.getItem().serviceCode.name().equals(s)){
                    index1=index;
                }
                if (c2.getItem().serviceCode.name().equals(s)){
                    index2 = index;
                }
                index++;
            }
            return index1 - index2;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Both arguments are cast, so only lists of ConsoLine can be sorted with it.
            return compareLines((ConsoLine) o1,(ConsoLine) o2);
        }
    }


}
