/*
 * Maps numbers 0 and 1 to Pending and Active, and every other number to NotSet. isValid accepts
 * only Pending and Active, since NotSet is -1 and the lower bound is strict.
 */
package com.lorvirix.cortex.model;

/**
 * Enum of all possible connection states.
 */
public enum ConnectionState {
    NotSet(-1), Pending(0), Active(1);

    public int numVal;

    ConnectionState(int numVal) {
        this.numVal = numVal;
    }

    public static ConnectionState getConnectionState(int numVal) {
        switch (numVal) {
            case 0:
                return Pending;

            case 1:
                return Active;

            default:
                return NotSet;
        }
    }

    public static boolean isValid(ConnectionState state) {
        return state.getNumVal() > NotSet.getNumVal() && state.getNumVal() <= Active.getNumVal();
    }

    public int getNumVal() {
        return numVal;
    }
}
