/*
 * Checks how the version bounds of a compatibility rule compare versions: match builds one rule
 * and asks findLastMatchingRule about the given version, so 0 means that single rule matched and
 * -1 means it did not.
 */
package com.welvelia.android.applicationmanager.registration;

import static org.junit.Assert.assertEquals;

import com.welvelia.android.model.ProductCatalog;

import org.junit.Test;

import java.util.Collections;

/** The compatibility rules' version bounds: versions are ordered part by part, by number. */
public class AppInfoPrefsTest {

    private static int match(String version, String bound, String label) {
        ProductCatalog.Option rule = new ProductCatalog().new Option();
        rule.code = "Pixel";
        rule.price = bound;
        rule.label = label;
        return AppInfoPrefs.findLastMatchingRule("Pixel", version, Collections.singletonList(rule));
    }

    @Test
    public void twoDigitVersionIsAfterOneDigitBound() {
        // Versions compare as numbers: 10 is above 9, although as text "10" would sort before "9".
        assertEquals(0, match("10", "equal_and_after_than", "9"));
        assertEquals(-1, match("10", "before_than", "9"));
        // Part by part, 2 equals 2 and then 9 is below 10, so 2.9.1 is before 2.10 and not after
        // it.
        assertEquals(0, match("2.9.1", "before_than", "2.10"));
        assertEquals(-1, match("2.9.1", "after_than", "2.10"));
    }
}
