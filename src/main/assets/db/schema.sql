CREATE TABLE Configuration (idUnique INTEGER PRIMARY KEY, urlInfoConso TEXT, urlHistoConso TEXT, typeRestitutionsFR TEXT, typeRestitutionsRM TEXT, profilPSW TEXT, outRestitutionObject TEXT, dataRestitutionObject TEXT, callRestitutionObject TEXT, dataCardTitle TEXT, callCardTitle TEXT, outCardTitle TEXT, cardSort TEXT, unlimitedSearchRegex TEXT);
CREATE TABLE Preferences (idUnique INTEGER PRIMARY KEY, login TEXT, password TEXT, remenber INTEGER, msisdn TEXT, type_jauge INTEGER);
CREATE TABLE Data (msisdn TEXT, json_info_conso TEXT);
CREATE TABLE ValueHisto (id INTEGER PRIMARY KEY);