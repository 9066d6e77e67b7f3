/*
 * Stand-in for the consumption service (WsInfoClient / HttpClient, read by ProfilParser and
 * ConsoJsonParser). Answers GET /infoconso?msisdn=<login> (the infoConso URL of the served
 * configuration, the login put in by the application) with Basic login:password checked against
 * accounts.txt: 401 with a body on wrong credentials, else the account's consumption JSON built from
 * its lines (consumed, remaining, gauge bounds, out-of-plan amounts, the next billing date).
 */
package com.welvelia.android.stubs;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class ConsoStandIn {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH'h'mm");

    private final StandInData data;

    ConsoStandIn(StandInData data) {
        this.data = data;
    }

    void handle(StandInServer.Request req) throws IOException {
        String[] credentials = req.basic();
        StandInData.Account account = credentials == null ? null : data.authenticate(credentials[0], credentials[1]);
        if (account == null) {
            req.ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"conso\"");
            StandInServer.send(req.ex, 401, "application/json",
                    "{\"error\":{\"code\":\"BAD_CREDENTIALS_EXCEPTION\",\"message\":\"Identifiant ou mot de passe incorrect\"}}");
            return;
        }
        String msisdn = req.query().get("msisdn");
        if (msisdn != null && !msisdn.equals(account.login)) {
            StandInServer.send(req.ex, 403, "application/json",
                    "{\"error\":{\"code\":\"FORBIDDEN\",\"message\":\"Ligne d'un autre compte\"}}");
            return;
        }
        StandInServer.send(req.ex, 200, "application/json", consumption(account));
    }

    /** The account's answer: profile, then one block whose objects group the lines by bundle. */
    private String consumption(StandInData.Account a) {
        LocalDateTime now = LocalDateTime.now();
        LocalDate today = now.toLocalDate();
        LocalDate billing = today.withDayOfMonth(Math.min(a.billingDay, today.lengthOfMonth()));
        if (!billing.isAfter(today)) {
            LocalDate next = today.plusMonths(1);
            billing = next.withDayOfMonth(Math.min(a.billingDay, next.lengthOfMonth()));
        }
        LocalDate periodStart = billing.minusMonths(1);

        StringBuilder j = new StringBuilder("{");
        j.append("\"fromSIC\":true,\"profilPSW\":").append(Json.quote(a.profile))
                .append(",\"provider\":").append(Json.quote(a.provider));
        j.append(",\"infoConsoPrimaire\":{\"header\":{")
                .append("\"presentationDerniereMiseAJour\":")
                .append(Json.quote("Mis à jour le " + today.format(DAY) + " à " + now.format(TIME)))
                .append(",\"presentationJJ\":").append(Json.quote("Prochaine facture le " + billing.format(DAY)))
                .append(",\"pta\":\"\",\"msisdn\":").append(Json.quote(a.login))
                .append(",\"titreGen\":\"Ma consommation\"")
                .append(",\"sousTitre\":").append(Json.quote("Depuis le " + periodStart.format(DAY)))
                .append(",\"dateJJ\":").append(billing.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())
                .append("},\"genericObjects\":[");

        Map<String, List<StandInData.Line>> bundles = new LinkedHashMap<>();
        for (StandInData.Line l : a.lines) {
            bundles.computeIfAbsent(l.bundleCode + "|" + l.bundleTitle, k -> new ArrayList<>()).add(l);
        }
        int rank = 0;
        for (List<StandInData.Line> lines : bundles.values()) {
            StandInData.Line first = lines.get(0);
            j.append(rank > 0 ? "," : "").append("{\"ordre\":").append(++rank)
                    .append(",\"titreObj\":").append(Json.quote(first.bundleTitle))
                    .append(",\"typeObjetRestitution\":").append(Json.quote(first.bundleCode))
                    .append(",\"listeEncours\":[");
            for (int i = 0; i < lines.size(); i++) {
                j.append(i > 0 ? "," : "").append(encours(lines.get(i), i + 1));
            }
            j.append("]}");
        }
        return j.append("]}}").toString();
    }

    private String encours(StandInData.Line l, int rank) {
        StringBuilder j = new StringBuilder("{\"ordre\":").append(rank)
                .append(",\"titreEC\":").append(Json.quote(l.title));
        switch (l.kind) {
            case "hors":
                j.append(",\"templateRestitution\":\"HORS_FORFAIT\"")
                        .append(",\"presentationEncours\":").append(Json.quote(money(l.consumed) + " € TTC"))
                        .append(",\"consomme\":").append(montant("Montant TTC", l.consumed, "absolute", "euro"))
                        .append(",\"deblocageFlag\":{\"flagDeb\":0,\"etatFlag\":false,")
                        .append("\"prezDeb\":\"Facturé en plus de votre forfait\",\"phraseConfirmation\":\"\",")
                        .append("\"phraseConfirmationFinale\":\"\",\"deblocageType\":\"\"}");
                break;
            case "unlimited":
                j.append(",\"templateRestitution\":\"ILLIMITE\"")
                        .append(",\"presentationEncours\":").append(Json.quote(l.title + " en illimité"))
                        .append(",\"consomme\":").append(montant("Consommé", l.consumed, l.unit, type(l)));
                break;
            default:
                double remaining = Math.max(0, l.included - l.consumed);
                String unit = symbol(l.unit);
                j.append(",\"templateRestitution\":\"JAUGE\"")
                        .append(",\"presentationEncours\":").append(Json.quote(format(l.consumed) + " " + unit
                                + " consommés sur " + format(l.included) + " " + unit))
                        .append(",\"consomme\":").append(montant("Consommé", l.consumed, l.unit, type(l)))
                        .append(",\"restant\":").append(montant("Restant", remaining, l.unit, type(l)))
                        .append(",\"jauge\":{\"type\":").append(Json.quote(type(l)))
                        .append(",\"libelle\":").append(Json.quote(l.title)).append(",\"extension\":\"\"")
                        .append(",\"valeurMin\":").append(montant("Inclus", l.included, l.unit, type(l)))
                        .append(",\"valeurMax\":").append(montant("Restant", remaining, l.unit, type(l)))
                        .append(",\"listeValeurs\":[").append(montant("Consommé", l.consumed, l.unit, type(l)))
                        .append(",").append(montant("Inclus", l.included, l.unit, type(l))).append("]}");
        }
        return j.append("}").toString();
    }

    private static String montant(String label, double value, String unit, String unitType) {
        return "{\"libelle\":" + Json.quote(label) + ",\"valeur\":" + Json.number(value)
                + ",\"unite\":" + Json.quote(unit) + ",\"uniteType\":" + Json.quote(unitType) + "}";
    }

    private static String type(StandInData.Line l) {
        return l.kind.equals("data") ? "data" : "voix";
    }

    private static String symbol(String unit) {
        switch (unit) {
            case "giga": return "Go";
            case "mega": return "Mo";
            case "kilo": return "Ko";
            case "heure": return "h";
            case "minute": return "min";
            case "seconde": return "s";
            case "jour": return "j";
            default: return unit;
        }
    }

    private static String money(double d) {
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.FRANCE)).format(d);
    }

    private static String format(double d) {
        return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.FRANCE)).format(d);
    }
}
