package com.welvelia.android.sbtconso.data.model.api;

/**
 * Received report with a title and an id.
 */
public abstract class Report {

    public abstract String getTitle();

    public abstract String getId();
}
