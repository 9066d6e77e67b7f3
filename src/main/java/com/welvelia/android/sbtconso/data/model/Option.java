package com.welvelia.android.sbtconso.data.model;

/**
 * Holds one option's code, labels and enabled flag.
 */
public class Option {
    private String code;
    private String label;
    private String description;
    private boolean enabled;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The description (the stored msisdn), set once a login is stored; the consumption screen
     * clears the billing date shown for it on error.
     */
    public String getBillingDate() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "";
    }
}
