package com.a.a.a.e;

import com.google.i18n.phonenumbers.Phonenumber;

/** Stand-in for the phone number library's parsed number (see {@link com.a.a.a.c}). */
public class a_2 {

    public final Phonenumber.PhoneNumber number;

    public a_2(Phonenumber.PhoneNumber number) {
        this.number = number;
    }
}
