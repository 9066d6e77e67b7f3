package com.welvelia.android.sbtconso.data.model;

/**
 * Display labels, code lists and section order read from configuration; every getter falls back to
 * a built-in default when the stored value is null or empty.
 */
public class ForfaitSettings {
    private String offerCode;
    private String contractId;
    private String accountId;
    private String planLabel;
    private String extraInfo;
    private String dataLabel;
    private String voiceLabel;
    private String unlimitedLabel;
    private String horsLabel;
    private String dataCodes;
    private String voiceCodes;
    private String horsCodes;
    private String orderKeys;

    /**
     * Getters return these arrays themselves, so callers must not modify the returned array or the
     * defaults change for everyone.
     */
    private static final String[] DEFAULT_DATA_CODES = new String[]{
            "HAD",
            "CTR"
    };

    private static final String[] DEFAULT_VOICE_CODES = new String[]{
            "PTR",
            "OTR",
            "CTR",
            "ATR",
            "HTR"
    };

    private static final String[] DEFAULT_HORS_CODES = new String[]{
            "BFP",
            "ECP",
            "HAD"
    };

    public String getServiceName() {
        return offerCode;
    }

    public void setOfferCode(String offerCode) {
        this.offerCode = offerCode;
    }

    public String getConsoSettings() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getServiceUrl() {
        return planLabel;
    }

    public void setPlanLabel(String planLabel) {
        this.planLabel = planLabel;
    }

    public String getAccountIdentifier() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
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
     * The split does not trim, so "HAD, CTR" yields " CTR", which never equals a service code
     * name. Trailing empty entries are dropped.
     */
    public String[] getDataCodes() {
        return dataCodes == null || dataCodes.isEmpty() ? DEFAULT_DATA_CODES : dataCodes.split(",");
    }

    /**
     * Codes whose money items are kept for the out-of-plan card: the same list as getDataCodes.
     */
    public String[] getOtherCodes() {
        return getDataCodes();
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

    public String[] getHorsCodes() {
        return horsCodes == null || horsCodes.isEmpty() ? DEFAULT_HORS_CODES : horsCodes.split(",");
    }

    public void setHorsCodes(String horsCodes) {
        this.horsCodes = horsCodes;
    }

    /**
     * ConsoGroup.populate reads these keys; recognised values are "data", "voice", "hors" and
     * "undefined", and any other key is ignored.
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
