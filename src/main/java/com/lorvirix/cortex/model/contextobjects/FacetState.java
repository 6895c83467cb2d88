/*
 * Turns the numeric facet state found in server data into the enum by scanning the values.
 */
package com.lorvirix.cortex.model.contextobjects;

/**
 * States of a file facet, numbered like FileState; numbers outside 0..4 give Unknown.
 */
public enum FacetState {

    Unknown(-1), Pending(0), Processing(1), Ready(2), Error(3), Dead(4);

    public final int numVal;

    FacetState(int numVal) {
        this.numVal = numVal;
    }

    public static FacetState getValue(int numVal) {
        for (FacetState state : values()) {
            if (state.numVal == numVal) {
                return state;
            }
        }
        // Any other number, such as 7, gives Unknown, and so does -1, since that is Unknown's own
        // number.
        return Unknown;
    }
}
