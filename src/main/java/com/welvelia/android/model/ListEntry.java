package com.welvelia.android.model;

import java.util.List;

/**
 * visible is the only field that can change after construction.
 */
public class ListEntry {

    public final String id;
    public boolean visible;
    public final boolean hidden;
    public final String label;
    public final String url;
    public final boolean primary;

    public ListEntry(String id, boolean hidden, String label, String url, boolean primary) {
        this.id = id;
        this.visible = hidden;
        this.hidden = hidden;
        this.label = label;
        this.url = url;
        this.primary = primary;
    }

    @Override
    public String toString() {
        return id;
    }

    /**
     * Joins entries as id:visible:label:url:primary, separated by commas, e.g.
     * "a:true:Home:/h:false,b:false:...". Fields are not escaped, nulls appear as "null", and an
     * empty list gives "".
     */
    public static String joinEntries(List<ListEntry> entries) {
        StringBuilder sb = new StringBuilder();
        for (ListEntry le : entries) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(le.id).append(":").append(le.visible).append(":").append(le.label).append(":").append(le.url).append(":").append(le.primary);
        }
        return sb.toString();
    }

}
