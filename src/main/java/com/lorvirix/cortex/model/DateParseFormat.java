/*
 * Three date formats numbered 1 to 3. isValid checks that a format's number lies between
 * YYYY_MM_DD and Long2, which every declared constant satisfies.
 */
package com.lorvirix.cortex.model;

/**
 * Define the message format of the parsable date
 */
public enum DateParseFormat {

    YYYY_MM_DD(1), Long(2), Long2(3);

    public int numVal;

    DateParseFormat(int numVal) {
        this.numVal = numVal;
    }

    public static boolean isValid(DateParseFormat format) {
        return format.getNumVal() >= YYYY_MM_DD.getNumVal() && format.getNumVal() <= Long2.getNumVal();
    }

    public int getNumVal() {
        return numVal;
    }
}
