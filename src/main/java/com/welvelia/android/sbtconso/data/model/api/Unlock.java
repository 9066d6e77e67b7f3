/*
 * Holds the unlock state of an item; ConsumptionItem.compareItems reads only its detail.
 */
package com.welvelia.android.sbtconso.data.model.api;

import java.io.Serializable;

public class Unlock implements Serializable {
    public int count;
    public boolean unlocked;
    public String key;
    public String confirmation;
    public String finalConfirmation;
    public String label;
    public String detail;

    @Override
    public String toString(){
        // Gives "Deblocage: true/3-Extra" for unlocked true, count 3 and label Extra; a null label
        // prints as null.
        return "Deblocage: " + unlocked + "/" + count + "-" + label;
    }
}
