package com.lorvirix.cortex.model;

/**
 * Enum of all possible File states.
 */
public enum FileState {

    /**
     * Unknown (-1) marks codes that fileState cannot map. The real states run 0 to 4.
     */
    Unknown(-1), Pending(0), Processing(1), Ready(2), Error(3), Dead(4);

    public int numVal;

    FileState(int numVal) {

        this.numVal = numVal;
    }

    public static FileState dead() {

        return Dead;
    }

    public static FileState error() {

        return Error;
    }

    /**
     * Any number outside 0..4 yields Unknown.
     */
    public static FileState fileState(int numVal) {

        switch (numVal) {

            case 0:
                return Pending;

            case 1:
                return Processing;

            case 2:
                return Ready;

            case 3:
                return Error;

            case 4:
                return Dead;

            default:
                return Unknown;
        }
    }

    /**
     * Checks whether the given File state is valid.
     *
     * @param fileState The File state to test.
     * @return True if the File state is valid, false otherwise.
     */
    public static boolean isValid(FileState fileState) {

        // Unknown is the only state rejected.
        return fileState.getNumVal() >= Pending.getNumVal() && fileState.getNumVal() <= Dead.getNumVal();
    }

    public static FileState pending() {

        return Pending;
    }

    public static FileState processing() {

        return Processing;
    }

    public static FileState ready() {

        return Ready;
    }

    /**
     * Gets the numerical value associated with a File state.
     */
    public int getNumVal() {

        return numVal;
    }
}
