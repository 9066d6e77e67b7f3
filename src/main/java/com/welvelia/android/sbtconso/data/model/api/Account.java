/*
 * Plain data holder for one account and its consumption summary.
 */
package com.welvelia.android.sbtconso.data.model.api;

public class Account {
    public String name;
    public String identifier;
    public boolean active;
    public Summary summary;
}
