package com.welvelia.android.sbtconso.data.model.api;

import java.io.Serializable;

/**
 * Header of one consumption block, as received: texts shown above the cards and the billing date.
 */
public class Header implements Serializable {
    public String lastUpdatePresentation;
    public String dayPresentation;
    public String pta;
    public String msisdn;
    public String title;
    public String subtitle;
    public long date;
    public String id;
    public long timestamp;

    @Override
    public String toString() {
        return "Header: " + msisdn + "/" + title + "/" + lastUpdatePresentation + "/" + date;
    }
}
