/*
 * Service codes whose names ConsoGroup matches against the configured code lists.
 */
package com.welvelia.android.sbtconso.data.model.api;

public enum ServiceCode {
    PP1,
    BFP,
    RFP,
    HAD,
    ECP,
    RCP,
    AUTRE,
    PP2,
    FDR,
    PCN,
    CTO,
    PP3,
    PTR,
    OTR,
    HTR,
    ATR,
    CTR,
    NOD
}
