package com.lorvirix.cortex.model;

/**
 * Enum of all possible ACL access targets
 */
public enum ACLAccessTarget {

    /**
     * Numeric codes run 1 to 3; no target uses 0.
     */
    Account(1), Team(2), Role(3);

    public int numVal;

    ACLAccessTarget(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
