/*
 * Checks DataFormatter's two conversions. normalizeToBaseUnit turns data amounts into Ko using
 * factors of 1024 and durations into seconds. formatAmount picks the largest unit that fits and
 * writes the remainder in the next smaller unit or as a decimal.
 */
package com.welvelia.android.sbtconso.utils;

import static com.welvelia.android.sbtconso.data.model.api.Quantity.Unit.UNITE_DAY;
import static com.welvelia.android.sbtconso.data.model.api.Quantity.Unit.UNITE_GB;
import static com.welvelia.android.sbtconso.data.model.api.Quantity.Unit.UNITE_HOUR;
import static com.welvelia.android.sbtconso.data.model.api.Quantity.Unit.UNITE_KB;
import static com.welvelia.android.sbtconso.data.model.api.Quantity.Unit.UNITE_MB;
import static com.welvelia.android.sbtconso.data.model.api.Quantity.Unit.UNITE_MINUTE;
import static com.welvelia.android.sbtconso.data.model.api.Quantity.Unit.UNITE_SECONDE;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

/** The consumption units: the gauge numbers in Ko or seconds, and the amount texts in Go/Mo/Ko and h/min/sec. */
public class DataFormatterTest {

    @Test
    public void valuesAreNormalizedToKiloBytesOrSeconds() {
        // Worked: 2 Mo is 2 × 1024 = 2048 Ko, and 2 h is 2 × 3600 = 7200 s.
        assertEquals(2048, DataFormatter.normalizeToBaseUnit(UNITE_MB, 2), 0);
        assertEquals(3 * 1024 * 1024, DataFormatter.normalizeToBaseUnit(UNITE_GB, 3), 0);
        assertEquals(7200, DataFormatter.normalizeToBaseUnit(UNITE_HOUR, 2), 0);
        assertEquals(300, DataFormatter.normalizeToBaseUnit(UNITE_MINUTE, 5), 0);
        assertEquals(86400, DataFormatter.normalizeToBaseUnit(UNITE_DAY, 1), 0);
        assertEquals(42, DataFormatter.normalizeToBaseUnit(UNITE_SECONDE, 42), 0);
    }

    @Test
    public void amountsAreWrittenInTheLargestUnit() {
        Locale before = Locale.getDefault();
        // The French locale makes the decimal separator a comma, as in 1,5Go; the finally block
        // restores the previous default so other tests keep theirs.
        Locale.setDefault(Locale.FRANCE);
        try {
            // 3725 s is 1 h, 2 min and 5 s; only hours and zero-padded minutes are written, so the
            // 5 s is dropped.
            assertEquals("1h02", DataFormatter.formatAmount(UNITE_SECONDE, 3725));
            assertEquals("2h", DataFormatter.formatAmount(UNITE_MINUTE, 120));
            assertEquals("2min30", DataFormatter.formatAmount(UNITE_SECONDE, 150));
            assertEquals("30sec", DataFormatter.formatAmount(UNITE_SECONDE, 30));
            assertEquals("3h30", DataFormatter.formatAmount(UNITE_HOUR, 3.5));
            // 1536 Mo is 1536 / 1024 = 1.5 Go, written with the comma.
            assertEquals("1,5Go", DataFormatter.formatAmount(UNITE_MB, 1536));
            assertEquals("50Go", DataFormatter.formatAmount(UNITE_GB, 50));
            // 524288 Ko is exactly 512 × 1024, so it reads as a whole 512Mo.
            assertEquals("512Mo", DataFormatter.formatAmount(UNITE_KB, 524288));
            assertEquals("100Ko", DataFormatter.formatAmount(UNITE_KB, 100));
        } finally {
            Locale.setDefault(before);
        }
    }
}
