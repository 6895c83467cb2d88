/*
 * Maps integer ACL levels to enum constants and back. getAclLevel recognises only 0 through 8, and
 * isValid accepts the same range, so NotSet marks both an explicit -1 and any unrecognised number.
 */
package com.lorvirix.cortex.model;

/**
 * Enum of all possible ACL Levels.
 */
public enum ACLLevel {

    NotSet(-1), UniversallyReadable(0), Public(1), Connected(2), Reserved(3), Read(4), Share(5), Update(6), Delete(7), Admin(8);

    public int numVal;

    ACLLevel(int numVal) {
        this.numVal = numVal;
    }

    /**
     * Any number outside 0..8 falls to the default branch, so getAclLevel(9) and getAclLevel(-1)
     * both return NotSet.
     */
    public static ACLLevel getAclLevel(int numVal) {
        switch (numVal) {
            case 0:
                return UniversallyReadable;

            case 1:
                return Public;

            case 2:
                return Connected;

            case 3:
                return Reserved;

            case 4:
                return Read;

            case 5:
                return Share;

            case 6:
                return Update;

            case 7:
                return Delete;

            case 8:
                return Admin;

            default:
                return NotSet;
        }
    }

    public static boolean isValid(ACLLevel level) {
        // The strict lower bound rejects NotSet (-1), so UniversallyReadable (0) through Admin (8)
        // are the only levels that pass.
        return level.getNumVal() > NotSet.getNumVal() && level.getNumVal() <= Admin.getNumVal();
    }

    public int getNumVal() {
        return numVal;
    }
}
