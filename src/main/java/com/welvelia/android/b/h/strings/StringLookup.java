package com.welvelia.android.b.h.strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Named settings of the app manager (server addresses), shipped in plain form as
 * StringLookup.properties next to this class. encryptName answers an unknown name with null and
 * loads the table itself when prepare() has not run yet.
 */
public final class StringLookup {

    private static Properties table = null;

    private StringLookup() {
    }

    /**
     * Loads the table; later calls keep the loaded one.
     */
    public static synchronized void prepare() {
        if (table == null) {
            Properties props = new Properties();
            InputStream in = StringLookup.class.getResourceAsStream("StringLookup.properties");
            if (in != null) {
                try {
                    props.load(in);
                } catch (IOException e) {
                    // an unreadable table answers null for every name
                } finally {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // nothing to do
                    }
                }
            }
            table = props;
        }
    }

    /**
     * @return the value of the named setting, or null when the name is unknown
     */
    public static synchronized String encryptName(String name) {
        prepare();
        return name == null ? null : table.getProperty(name);
    }
}
