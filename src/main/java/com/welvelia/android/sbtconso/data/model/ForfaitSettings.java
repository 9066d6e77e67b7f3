/*
 * Holds the plan display configuration returned by ConfigRepository and supplies defaults for
 * anything left unset. Each label, code and order getter treats null and an empty string alike and
 * returns a built-in value, so ConsoGroup, ConsoLine and OutOfPlanGroup never get null from them.
 * The code lists are stored as comma-separated strings and split when read.
 */
package com.welvelia.android.sbtconso.data.model;

public class ForfaitSettings {
    private String historyUrl;
    private String restitutionTypesFR;
    private String restitutionTypesRM;
    private String serviceUrl;
    private String accountIdentifier;
    private String dataLabel;
    private String voiceLabel;
    private String unlimitedLabel;
    private String horsLabel;
    private String horsCodes;
    private String dataCodes;
    private String voiceCodes;
    private String orderKeys;

    /**
     * Default out-of-plan codes. CTR is also a default data code and HAD a default voice code, so
     * one code can pass the filter of more than one section.
     */
    private static final String[] DEFAULT_HORS_CODES = new String[]{
            "HAD",
            "CTR"
    };

    /**
     * Default data codes; their order here is also the sort order of data lines in ConsoGroup.
     */
    private static final String[] DEFAULT_DATA_CODES = new String[]{
            "PTR",
            "OTR",
            "CTR",
            "ATR",
            "HTR"
    };

    /**
     * Default voice codes, also used as the sort order of voice lines.
     */
    private static final String[] DEFAULT_VOICE_CODES = new String[]{
            "BFP",
            "ECP",
            "HAD"
    };

    public String getHistoryUrl() {
        return historyUrl;
    }

    public void setHistoryUrl(String historyUrl) {
        this.historyUrl = historyUrl;
    }

    public String getRestitutionTypesFR() {
        return restitutionTypesFR;
    }

    public void setRestitutionTypesFR(String restitutionTypesFR) {
        this.restitutionTypesFR = restitutionTypesFR;
    }

    public void setRestitutionTypesRM(String restitutionTypesRM) {
        this.restitutionTypesRM = restitutionTypesRM;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getAccountIdentifier() {
        return accountIdentifier;
    }

    public void setAccountIdentifier(String accountIdentifier) {
        this.accountIdentifier = accountIdentifier;
    }

    public String getDataLabel() {
        return dataLabel == null || dataLabel.isEmpty() ? "Internet Mobile" : dataLabel;
    }

    public void setDataLabel(String dataLabel) {
        this.dataLabel = dataLabel;
    }

    public String getVoiceLabel() {
        return voiceLabel == null || voiceLabel.isEmpty() ? "Appels, SMS, MMS" : voiceLabel;
    }

    public void setVoiceLabel(String voiceLabel) {
        this.voiceLabel = voiceLabel;
    }

    public String getUnlimitedLabel() {
        return unlimitedLabel == null || unlimitedLabel.isEmpty() ? "illimi" : unlimitedLabel;
    }

    public void setUnlimitedLabel(String unlimitedLabel) {
        this.unlimitedLabel = unlimitedLabel;
    }

    public String getHorsLabel() {
        return horsLabel == null || horsLabel.isEmpty() ? "Hors et au delà de votre Forfait" : horsLabel;
    }

    public void setHorsLabel(String horsLabel) {
        this.horsLabel = horsLabel;
    }

    /**
     * Codes whose money items are kept for the out-of-plan card.
     * The split does not trim, so "HAD, CTR" yields " CTR", which never equals a service code
     * name. Trailing empty entries are dropped.
     */
    public String[] getHorsCodes() {
        return horsCodes == null || horsCodes.isEmpty() ? DEFAULT_HORS_CODES : horsCodes.split(",");
    }

    public void setHorsCodes(String horsCodes) {
        this.horsCodes = horsCodes;
    }

    /**
     * Split the same way as getHorsCodes. When unset, the same default array instance is returned
     * on each call.
     */
    public String[] getDataCodes() {
        return dataCodes == null || dataCodes.isEmpty() ? DEFAULT_DATA_CODES : dataCodes.split(",");
    }

    public void setDataCodes(String dataCodes) {
        this.dataCodes = dataCodes;
    }

    public String[] getVoiceCodes() {
        return voiceCodes == null || voiceCodes.isEmpty() ? DEFAULT_VOICE_CODES : voiceCodes.split(",");
    }

    public void setVoiceCodes(String voiceCodes) {
        this.voiceCodes = voiceCodes;
    }

    /**
     * The default "voice,data,hors" has no "undefined" key, so ConsoGroup leaves out other items
     * unless an order is configured.
     */
    public String getOrderKeys() {
        return orderKeys == null || orderKeys.isEmpty() ? "voice,data,hors" : orderKeys;
    }

    public void setOrderKeys(String orderKeys) {
        this.orderKeys = orderKeys;
    }

    @Override
    public String toString() {
        return "";
    }
}
