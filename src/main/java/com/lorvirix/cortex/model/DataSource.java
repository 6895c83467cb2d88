/*
 * Maps the numbers 0..2 to None, Cache and Remote. Any other number, for example 5 or -1, also
 * becomes None, so None cannot distinguish unknown input from an explicit 0.
 */
package com.lorvirix.cortex.model;

/**
 * Enum of all possible data sources.
 */
public enum DataSource {
    None(0), Cache(1), Remote(2);

    public int numVal;

    DataSource(int numVal) {
        this.numVal = numVal;
    }

    public static DataSource getValue(int numVal) {
        switch (numVal) {
            case 0:
                return None;

            case 1:
                return Cache;

            case 2:
                return Remote;

            default:
                return None;
        }
    }

    public int getNumVal() {
        return numVal;
    }
}
