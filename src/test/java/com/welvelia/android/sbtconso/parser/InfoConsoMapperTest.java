/*
 * Exercises the configuration repository and InfoConsoMapper together. A configuration is written
 * to the database and read back. Then a consumption answer built from small JSON helpers is parsed
 * by ProfilParser and mapped into a ConsoGroup, whose content depends on the code lists and order
 * keys stored just before. The names helper flattens that group into strings, so one assertion
 * checks both the routing and the order.
 */
package com.welvelia.android.sbtconso.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welvelia.android.sbtconso.BusinessConsoApplication;
import com.welvelia.android.sbtconso.data.model.ConsoGroup;
import com.welvelia.android.sbtconso.data.model.ConsoItem;
import com.welvelia.android.sbtconso.data.model.ConsoLine;
import com.welvelia.android.sbtconso.data.model.ForfaitSettings;
import com.welvelia.android.sbtconso.data.model.OutOfPlanGroup;
import com.welvelia.android.sbtconso.dataaccess.ConfigRepository;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The consumption rules: the configuration round trip through the database, the routing of items by its code
 * lists and card order, "ajustable" and unlimited items, and the header's billing date.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoConsoMapperTest {

    /**
     * Uses the application's database, so the configuration a test inserts is what the following
     * map() call reads.
     */
    private final ConfigRepository config = new ConfigRepository(BusinessConsoApplication.instance);

    /**
     * Builds one consumption item in single-quoted JSON; a null gauge leaves out the jauge member,
     * as for the money and unlimited items below.
     */
    private static String item(String title, String text, double used, String unit, String gauge) {
        return "{'titreEC':'" + title + "','presentationEncours':'" + text + "','consomme':{'valeur':" + used
                + ",'unite':'" + unit + "'}" + (gauge == null ? "" : ",'jauge':{" + gauge + "}") + "}";
    }

    /**
     * The code serves both as the object's type, which decides the routing, and as its title.
     */
    private static String object(String code, String... items) {
        return "{'typeObjetRestitution':'" + code + "','titreObj':'" + code + "','listeEncours':["
                + String.join(",", items) + "]}";
    }

    private static final String GAUGE = "'valeurMin':{'valeur':2,'unite':'heure'},'valeurMax':{'valeur':85,'unite':'minute'}";

    /**
     * Every single quote becomes a double quote just before parsing, so the titles and texts
     * passed in must not contain an apostrophe.
     */
    private ConsoGroup map() throws Exception {
        String json = ("{'fromSIC':true,'profilPSW':'MOBILE_ENTREPRISE','infoConsoPrimaire':{'header':"
                + "{'presentationDerniereMiseAJour':'Mis a jour hier','msisdn':'0612345678','dateJJ':1741776000000},"
                + "'genericObjects':["
                + object("PTR", item("Internet", "1 Go sur 5", 1, "giga", GAUGE),
                        item("Pass ajustable", "", 0, "mega", GAUGE), item("Option ajustable", "", 3, "mega", GAUGE),
                        item("Achat", "2 TTC", 2, "absolute", null))
                + "," + object("BFP", item("Appels", "35 min", 2100, "seconde", GAUGE),
                        item("SMS", "SMS illimites", 12, "kilo", null))
                + "," + object("CTR", item("Roaming", "2,30 TTC", 2.3, "absolute", null))
                + "," + object("HAD", item("International", "4,75 TTC", 4.75, "absolute", null))
                + ",{'typeObjetRestitution':'OTR','titreObj':'Vide'}"
                + "," + object("NOD", item("Autre", "", 1, "kilo", GAUGE))
                + "]}}").replace('\'', '"');
        // The group's timestamp and title asserted later are the header's dateJJ and update text
        // given above.
        return new InfoConsoMapper().buildInfo(ProfilParser.parse(new JSONObject(json)).summary, "");
    }

    /**
     * Walks the group from getFirst through next for getCount items, expanding each out-of-plan
     * group into one "hors:" entry per line with its description. It leaves the cursor at the end
     * with hasNext false, which the caller's previous() relies on.
     */
    private static List<String> names(ConsoGroup group) {
        List<String> names = new ArrayList<>();
        ConsoItem item = group.getFirst();
        for (int i = 0; i < group.getCount(); i++, item = group.next()) {
            if (item instanceof ConsoLine) {
                names.add(((ConsoLine) item).getOfferName());
            } else {
                for (ConsoLine line : ((OutOfPlanGroup) item).getLines()) {
                    names.add("hors:" + line.getOfferName() + " " + line.getDescription());
                }
            }
        }
        assertFalse(group.hasNext());
        return names;
    }

    @Test
    public void configurationRoundTripsThroughTheDatabase() {
        // Arguments in order: service URL, history URL, restitution types, a code not read back
        // here, account identifier, the out-of-plan, data and voice code lists, the data, voice
        // and out-of-plan labels, the order keys and the unlimited label. The percent-escaped URL
        // is stored exactly as given.
        assertEquals(0, config.insertConfiguration("http://h/conso?m=%25%40", "http://h/histo", "PTR,BFP", "HAD", "PRO",
                "HAD,CTR", "PTR,CTR", "BFP,HAD", "Data", "Voix", "Hors", "hors,data", "illimi"));
        ForfaitSettings s = config.loadConfiguration();
        assertEquals("http://h/conso?m=%25%40", s.getServiceUrl());
        assertEquals("http://h/histo", s.getHistoryUrl());
        assertEquals("PTR,BFP", s.getRestitutionTypesFR());
        assertEquals("PRO", s.getAccountIdentifier());
        assertArrayEquals(new String[] {"HAD", "CTR"}, s.getHorsCodes());
        assertArrayEquals(new String[] {"PTR", "CTR"}, s.getDataCodes());
        assertArrayEquals(new String[] {"BFP", "HAD"}, s.getVoiceCodes());
        assertEquals("Data|Voix|Hors|hors,data|illimi", s.getDataLabel() + "|" + s.getVoiceLabel() + "|"
                + s.getHorsLabel() + "|" + s.getOrderKeys() + "|" + s.getUnlimitedLabel());

        // a later server answer updates the row; empty values fall back to the built-in defaults
        assertEquals(0, config.insertOrUpdateConfiguration("http://h2/conso", "http://h2/histo", "", "", "GP",
                "", "", "", "", "", "", "", ""));
        s = config.loadConfiguration();
        assertEquals("http://h2/conso|GP", s.getServiceUrl() + "|" + s.getAccountIdentifier());
        assertArrayEquals(new String[] {"HAD", "CTR"}, s.getHorsCodes());
        // The data codes fall back to this five-code list, while the URL and account identifier
        // take the new values.
        assertArrayEquals(new String[] {"PTR", "OTR", "CTR", "ATR", "HTR"}, s.getDataCodes());
        assertEquals("Internet Mobile|Appels, SMS, MMS|voice,data,hors|illimi", s.getDataLabel() + "|"
                + s.getVoiceLabel() + "|" + s.getOrderKeys() + "|" + s.getUnlimitedLabel());
    }

    @Test
    public void itemsAreRoutedByTheCodeListsAndOrderedByTheCardOrder() throws Exception {
        // Routing setup: CTR is both a data code and an out-of-plan code, HAD is both a voice code
        // and an out-of-plan code, NOD is in no list, and the order keys put data first.
        config.insertConfiguration("u", "h", "", "", "MOBILE_ENTREPRISE", "HAD,CTR", "PTR,OTR,CTR", "BFP,ECP,HAD",
                "", "", "", "data,voice", "illimi");
        ConsoGroup group = map();
        // the billing date and the last update come from the header
        assertEquals(1741776000000L, group.getTimestamp());
        assertEquals("Mis a jour hier", group.getTitle());
        // data before voice as ordered, the out-of-plan card appended; a zero "ajustable" item and a
        // money item of a code outside encoursHors are dropped; out-of-plan rows follow encoursHors
        // and show HT; NOD is in no list, so it stays out without "undefined"; a bundle without
        // items adds none
        assertEquals("[Internet, Option ajustable, Appels, SMS, hors:International 4,75 HT, hors:Roaming 2,30 HT]",
                names(group).toString());
        // Stepping back from the end of the walk lands on SMS, the last plan line before the
        // out-of-plan card. With the unlimited label set to illimi and the text "SMS illimites",
        // its amount reads Illimité. Its title is the default voice label because the stored one
        // is empty.
        ConsoLine sms = (ConsoLine) group.previous();
        assertEquals("Illimité|Appels, SMS, MMS", sms.getAmountText() + "|" + sms.getTitle());

        config.insertOrUpdateConfiguration("u", "h", "", "", "MOBILE_ENTREPRISE", "HAD,CTR", "PTR,OTR,CTR",
                "BFP,ECP,HAD", "", "", "", "undefined,hors,voice", "illimi");
        // With the order keys undefined,hors,voice, NOD's Autre comes first, then the out-of-plan
        // rows, then voice. Data, absent from the keys, is appended last.
        assertEquals("[Autre, hors:International 4,75 HT, hors:Roaming 2,30 HT, Appels, SMS, Internet, Option ajustable]",
                names(map()).toString());
    }
}
