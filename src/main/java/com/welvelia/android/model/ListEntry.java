package com.welvelia.android.model;

import java.util.List;

/**
 * subscribed is the only field that can change after construction.
 */
public class ListEntry {

    public final String id;
    public boolean subscribed;
    public final boolean initiallySubscribed;
    public final String label;
    public final String description;
    public final boolean optIn;

    public ListEntry(String id, boolean subscribed, String label, String description, boolean optIn) {
        this.id = id;
        this.subscribed = subscribed;
        this.initiallySubscribed = subscribed;
        this.label = label;
        this.description = description;
        this.optIn = optIn;
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * Joins entries as id:subscribed:label:description:optIn, separated by commas, e.g.
     * "a:true:Home:/h:false,b:false:...". Fields are not escaped, nulls appear as "null", and an
     * empty list gives "".
     */
    public static String joinEntries(List<ListEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (ListEntry le : entries) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(le.id).append(":").append(le.subscribed).append(":").append(le.label).append(":").append(le.description).append(":").append(le.optIn);
        }
        return sb.toString();
    }

}
