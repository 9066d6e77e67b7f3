package com.a.a.a;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Stand-in for the phone number library that the app calls under the names {@code com.a.a.a.*}:
 * it hands each call on to libphonenumber's PhoneNumberUtil.
 */
public final class c {

    private static final c instance = new c(PhoneNumberUtil.getInstance());

    private final PhoneNumberUtil util;

    private c(PhoneNumberUtil util) {
        this.util = util;
    }

    /** The shared instance. */
    public static c a() {
        return instance;
    }

    /** Parses a number dialled in the given region. */
    public com.a.a.a.e.a_2 a(String number, String region) throws b {
        try {
            return new com.a.a.a.e.a_2(util.parse(number, region));
        } catch (NumberParseException e) {
            throw new b(e);
        }
    }

    /** Whether the number is valid in the given region. */
    public boolean a(com.a.a.a.e.a_2 number, String region) {
        return util.isValidNumberForRegion(number.number, region);
    }

    /** Whether the number is valid. */
    public boolean b(com.a.a.a.e.a_2 number) {
        return util.isValidNumber(number.number);
    }
}
