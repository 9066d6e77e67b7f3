/*
 * Turns the consumption JSON into a Summary. parseInfoConso reads a primary and a secondary block,
 * each holding a header and a "genericObjects" array. parseObjet builds a Bundle2 per object, and
 * parseEncours builds its items from the gauge, amount and unlock parsers. The configuration from
 * ConfigRepository is loaded again on each call of parseInfoConso, parseObjet and parseEncours. It
 * supplies the unlimited label and the data, voice and hors code lists, which decide each item's
 * type and the Summary list it goes into.
 */
package com.welvelia.android.sbtconso.parser;

import android.text.TextUtils;

import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.dataaccess.ConfigRepository;
import com.welvelia.android.sbtconso.data.model.ForfaitSettings;
import com.welvelia.android.sbtconso.data.model.api.Bundle2;
import com.welvelia.android.sbtconso.data.model.api.ConsumptionItem;
import com.welvelia.android.sbtconso.data.model.api.DetailedItem;
import com.welvelia.android.sbtconso.data.model.api.Header;
import com.welvelia.android.sbtconso.data.model.api.Quantity;
import com.welvelia.android.sbtconso.data.model.api.ServiceCode;
import com.welvelia.android.sbtconso.data.model.api.Summary;
import com.welvelia.android.sbtconso.data.model.api.Tariff;
import com.welvelia.android.sbtconso.data.model.api.Unlock;
import com.welvelia.android.sbtconso.exception.CodedError;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import timber.log.Timber;

class ConsoJsonParser {
    private final static String tag = ConsoJsonParser.class.getSimpleName();

    /**
     * Returns null for null input. Missing keys give org.json defaults: "" for strings and NaN for
     * "valeur".
     */
    private static Quantity parseMontant(JSONObject json) throws CodedError {
        if (json == null) {
            return null;
        }
        Quantity result = new Quantity();
        result.label = json.optString("libelle");
        if (TextUtils.isEmpty(result.label)) {
            result.label = json.optString("libelle");
        }
        if (result.label != null) {
            // Replaces every "TTC" in the label, for example "Total TTC" becomes "Total HT".
            result.label = result.label.replaceAll("TTC", "HT");
        }
        result.amount = json.optDouble("valeur");
        String unitLabel = json.optString("unite");
        // An unrecognised or missing "unite" falls back to UNITE_KB, so a non-null result always
        // has a unit.
        Quantity.Unit unit = Quantity.Unit.fromLabel(unitLabel);
        if (unit != null) {
            result.unit = unit;
        } else {
            result.unit = Quantity.Unit.UNITE_KB;
        }
        result.unitType = json.optString("uniteType");
        return result;
    }

    private static Quantity parseConsomme(JSONObject json) throws CodedError {
        return parseMontant(json);
    }

    private static Quantity parseRestant(JSONObject json) throws CodedError {
        return parseMontant(json);
    }

    /**
     * "prezDeb" fills both key and detail. A missing "flagDeb" gives 0 and a missing "etatFlag"
     * gives false.
     */
    private static Unlock parseDeblocage(JSONObject json) throws CodedError {
        if (json == null) {
            return null;
        }
        Unlock result = new Unlock();
        result.count = json.optInt("flagDeb");
        result.unlocked = json.optBoolean("etatFlag");
        result.key = json.optString("prezDeb");
        result.confirmation = json.optString("phraseConfirmation");
        result.finalConfirmation = json.optString("phraseConfirmationFinale");
        result.label = json.optString("deblocageType");
        result.detail = json.optString("prezDeb");
        return result;
    }

    private static Tariff parseJauge(JSONObject json) throws CodedError {
        if (json == null) {
            return null;
        }
        Tariff result = new Tariff();
        result.code = json.optString("type");
        result.name = json.optString("libelle");
        result.extension = json.optString("extension");

        // An absent "valeurMin" or "valeurMax" gives a null bound.
        result.lowerBound = parseMontant(json.optJSONObject("valeurMin"));
        result.upperBound = parseMontant(json.optJSONObject("valeurMax"));

        // tiers is assigned only when "listeValeurs" exists. An empty array gives an empty list.
        JSONArray array = json.optJSONArray("listeValeurs");
        if (array != null) {
            result.tiers = new ArrayList<>();
            JSONObject object;
            for (int i = 0; i < array.length(); i++) {
                // A non-object entry yields null here, and parseMontant then adds a null tier.
                object = array.optJSONObject(i);
                result.tiers.add(parseMontant(object));
            }
        }
        return result;
    }

    private static Header parseHeader(JSONObject json) throws CodedError {
        if (json == null) {
            return null;
        }
        Header result = new Header();
        result.lastUpdatePresentation = json.optString("presentationDerniereMiseAJour");
        result.dayPresentation = json.optString("presentationJJ");
        result.pta = json.optString("pta");
        result.msisdn = json.optString("msisdn");
        result.title = json.optString("titreGen");
        result.subtitle = json.optString("sousTitre");
        // A missing "dateJJ" gives 0. It is the billing date that Summary.getTimestamp reads.
        result.date = json.optLong("dateJJ");
        // timestamp starts as a copy of the billing date.
        result.timestamp = result.date;
        return result;
    }

    private static ConsumptionItem parseEncours(JSONObject json, boolean current, ServiceCode objectType) throws CodedError {
        if (json == null) {
            return null;
        }
        // The configuration is reloaded for every item parsed.
        ForfaitSettings forfaitSettings = new ConfigRepository(BusinessConsoApplication.instance).loadConfiguration();

        ConsumptionItem result;
        Tariff tariff = parseJauge(json.optJSONObject("jauge"));
        Quantity consumed = parseConsomme(json.optJSONObject("consomme"));
        String presentation = json.optString("presentationEncours");

        // The TTC-to-HT rewrite of the presentation happens only for amounts consumed in
        // UNITE_ABSOLUTE.
        if (presentation != null && consumed != null && consumed.unit != null) {
            if (consumed.unit.equals(Quantity.Unit.UNITE_ABSOLUTE)) {
                presentation = presentation.replaceAll("TTC", "HT");
            }
        }
        // A presentation containing the configured unlimited label yields a plain ConsumptionItem
        // with no tariff. Any other presentation yields a DetailedItem.
        if (presentation != null && presentation.contains(forfaitSettings.getUnlimitedLabel())) {
            // UNLIMITED
            result = new ConsumptionItem();
        } else if (tariff != null && consumed != null) {
            // LIMITED
            result = new DetailedItem();
            ((DetailedItem) result).detail = tariff;
        } else {
            // With a missing gauge or consumed amount, a DetailedItem is still built, and its
            // detail may be null.
            result = new DetailedItem();
            ((DetailedItem) result).detail = tariff;
        }

        result.consumed = consumed;
        result.rank = json.optInt("ordre");
        result.presentation = presentation;
        result.name = json.optString("titreEC");
        result.variant = json.optString("templateRestitution");
        result.limit = parseRestant(json.optJSONObject("restant"));
        result.blocking = parseDeblocage(json.optJSONObject("deblocageFlag"));
        // exceeded carries the block flag, so it is true for items from the primary block.
        result.exceeded = current;
        if (result.consumed != null && result.consumed.unit == null) {
            result.consumed.unit = Quantity.Unit.UNITE_KB;
        }
        return result;
    }

    private static Bundle2 parseObjet(JSONObject json, boolean current) throws CodedError {
        if (json == null) {
            return null;
        }

        Bundle2 result = new Bundle2();
        result.index = json.optInt("ordre");
        result.label = json.optString("titreObj");
        // serviceCode must name a ServiceCode constant. A missing "typeObjetRestitution" gives "",
        // which valueOf rejects by throwing, and that aborts the whole parse.
        result.serviceCode = ServiceCode.valueOf(json.optString("typeObjetRestitution"));
        result.selected = current;

        // items stays empty when "listeEncours" is absent.
        result.items = new ArrayList<>();
        JSONArray array = json.optJSONArray("listeEncours");
        if (array != null) {

            ConsumptionItem item;
            for (int i = 0; i < array.length(); i++) {
                item = parseEncours(array.optJSONObject(i), current, result.serviceCode);
                // An item with no "titreEC" takes the bundle's "titreObj" as its name.
                if (item.name == null || item.name.isEmpty()) {
                    // forcing name
                    item.name = result.label;
                }
                // Each item inherits the bundle's code, which the routing in parseInfoConso relies
                // on.
                item.serviceCode = result.serviceCode;
                result.items.add(item);
            }

            ForfaitSettings forfaitSettings = new ConfigRepository(BusinessConsoApplication.instance).loadConfiguration();

            // Bundles whose code is in the data codes get ServiceType.DATA, and those in the voice
            // codes get ServiceType.VOICE. In both groups, only items consumed in UNITE_ABSOLUTE
            // are marked active. Items in any other bundle keep a null serviceType and stay
            // inactive.
            if (Arrays.asList(forfaitSettings.getDataCodes()).contains(result.serviceCode.name())) {
                for (ConsumptionItem itemData : result.items) {
                    itemData.serviceType = ConsumptionItem.ServiceType.DATA;
                    if (itemData.consumed != null && itemData.consumed.unit != null && itemData.consumed.unit.equals(Quantity.Unit.UNITE_ABSOLUTE)) {
                        itemData.active = true;
                    }
                }
            } else if (Arrays.asList(forfaitSettings.getVoiceCodes()).contains(result.serviceCode.name())) {
                for (ConsumptionItem itemVoice : result.items) {
                    itemVoice.serviceType = ConsumptionItem.ServiceType.VOICE;
                    if (itemVoice.consumed != null && itemVoice.consumed.unit != null && itemVoice.consumed.unit.equals(Quantity.Unit.UNITE_ABSOLUTE)) {
                        itemVoice.active = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns null only for null input. Otherwise the Summary is built even when both blocks are
     * absent, with null headers and no items.
     */
    static Summary parseInfoConso(JSONObject json) throws CodedError {
        Summary result = null;
        if (json != null) {
            // Logs the full JSON payload at debug level.
            Timber.tag(tag).d("InfoConsoSIC => %s", json.toString());
            ForfaitSettings forfaitSettings = new ConfigRepository(BusinessConsoApplication.instance).loadConfiguration();

            result = new Summary();
            JSONObject currentObject = json.optJSONObject("infoConsoPrimaire");
            JSONObject nextObject = json.optJSONObject("infoConsoSecondaire");

            JSONObject currentData = null;
            JSONArray currentObjects = null;
            JSONObject nextData = null;
            JSONArray nextObjects = null;

            if (currentObject != null) {
                currentData = currentObject.optJSONObject("header");
                currentObjects = currentObject.optJSONArray("genericObjects");
            }
            if (nextObject != null) {
                nextData = nextObject.optJSONObject("header");
                nextObjects = nextObject.optJSONArray("genericObjects");
            }

            // The primary block's header becomes previous and the secondary block's header becomes
            // current.
            result.previous = parseHeader(currentData);
            result.current = parseHeader(nextData);


            // Primary objects are parsed with the flag true, which marks their bundles selected
            // and their items exceeded.
            if (currentObjects != null) {
                for (int i = 0; i < currentObjects.length(); i++) {
                    Bundle2 objet = parseObjet(currentObjects.optJSONObject(i), true);
                    for (ConsumptionItem encours : objet.items) {
                        // An active item is kept in fixedItems only when its bundle code is in the
                        // hors codes. Otherwise it is dropped entirely.
                        if (encours.active) {
                            if(Arrays.asList(forfaitSettings.getHorsCodes()).contains(objet.serviceCode.name())) {
                                result.fixedItems.add(encours);
                            }
                        } else {
                            // An inactive item goes to dataItems when typed DATA and its bundle is
                            // in the data codes, or to voiceItems when typed VOICE and its bundle
                            // is in the voice codes. Otherwise it goes to otherItems, as every
                            // untyped item does. For example, a data-code bundle item in UNITE_KB
                            // is inactive and lands in dataItems.
                            if (encours.serviceType != null && encours.serviceType.equals(ConsumptionItem.ServiceType.DATA) && Arrays.asList(forfaitSettings.getDataCodes()).contains(objet.serviceCode.name())) {
                                result.dataItems.add(encours);
                            } else if (encours.serviceType != null && encours.serviceType.equals(ConsumptionItem.ServiceType.VOICE) && Arrays.asList(forfaitSettings.getVoiceCodes()).contains(objet.serviceCode.name())) {
                                result.voiceItems.add(encours);
                            } else {
                                result.otherItems.add(encours);
                            }
                        }
                    }
                }
            }

            // Secondary objects use the flag false but the same routing, so both blocks feed the
            // same lists, with primary items first.
            if (nextObjects != null) {
                for (int i = 0; i < nextObjects.length(); i++) {
                    Bundle2 objet = parseObjet(nextObjects.optJSONObject(i), false);
                    for (ConsumptionItem encours : objet.items) {
                        if (encours.active) {
                            if(Arrays.asList(forfaitSettings.getHorsCodes()).contains(objet.serviceCode.name())) {
                                result.fixedItems.add(encours);
                            }
                        } else {
                            if (encours.serviceType != null && encours.serviceType.equals(ConsumptionItem.ServiceType.DATA) && Arrays.asList(forfaitSettings.getDataCodes()).contains(objet.serviceCode.name())) {
                                result.dataItems.add(encours);
                            } else if (encours.serviceType != null && encours.serviceType.equals(ConsumptionItem.ServiceType.VOICE) && Arrays.asList(forfaitSettings.getVoiceCodes()).contains(objet.serviceCode.name())) {
                                result.voiceItems.add(encours);
                            } else {
                                result.otherItems.add(encours);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }
}
