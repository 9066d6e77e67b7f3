package com.welvelia.android.sbtconso.data.model;

/**
 * Base type of the entries shown in a consumption group.
 */
public abstract class ConsoItem {
}
