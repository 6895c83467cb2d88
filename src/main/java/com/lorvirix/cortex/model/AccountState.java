/*
 * Converts the state strings "unverified", "verified" and "processing" to constants. isValid
 * accepts numbers 0..2, so Unknown is the only state it rejects.
 */
package com.lorvirix.cortex.model;

/**
 * Enum of all possible account states.
 */
public enum AccountState {

    Unknown(-1), Unverified(0), Processing(1), Verified(2);

    public static final String kUnverifiedKey = "unverified";
    public static final String kVerifiedKey = "verified";
    public static final String kVerifyingKey = "processing";

    public int numVal;

    AccountState(int numVal) {
        this.numVal = numVal;
    }

    /**
     * Matching is exact and case-sensitive, so "Verified", an empty string or null all yield
     * Unknown. "processing" maps to Processing through kVerifyingKey.
     */
    public static AccountState accountStateFromString(String stateString) {

        if (stateString == null) {

            return AccountState.Unknown;

        } else if (stateString.equals(kUnverifiedKey)) {

            return AccountState.Unverified;

        } else if (stateString.equals(kVerifiedKey)) {

            return AccountState.Verified;

        } else if (stateString.equals(kVerifyingKey)) {

            return AccountState.Processing;

        } else {

            return AccountState.Unknown;

        }
    }

    public static boolean isValid(AccountState accountState) {
        return accountState.getNumVal() >= Unverified.getNumVal() && accountState.getNumVal() <= Verified.getNumVal();
    }

    public int getNumVal() {
        return numVal;
    }
}
