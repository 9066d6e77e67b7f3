/*
 * Plain data holder grouping consumption items under one service code, label and index.
 */
package com.welvelia.android.sbtconso.data.model.api;

import java.util.List;

public class Bundle2 {
    public ServiceCode serviceCode;
    public int index;
    public String label;
    public boolean selected;
    public List<ConsumptionItem> items;
}
