/*
 * Two kinds of account info, Registration (0) and Update (1). isValid checks the range 0..1, which
 * both declared constants satisfy.
 */
package com.lorvirix.cortex.model;

/**
 * Account updates types
 */
public enum AccountInfoType {

    Registration(0), Update(1);

    public int numVal;

    AccountInfoType(int numVal) {
        this.numVal = numVal;
    }

    public static boolean isValid(AccountInfoType infoType) {
        return infoType.getNumVal() >= Registration.getNumVal() && infoType.getNumVal() <= Update.getNumVal();
    }

    public int getNumVal() {
        return numVal;
    }
}
