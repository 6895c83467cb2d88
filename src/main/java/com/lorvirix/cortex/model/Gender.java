package com.lorvirix.cortex.model;

import java.util.Arrays;
import java.util.List;

/**
 * Each constant carries a fixed numeric code from 1 to 6, which getNumVal exposes. Unknown is 3,
 * placed between Female and Trans.
 */
public enum Gender {

    Male(1), Female(2), Unknown(3), Trans(4), Other(5), Neither(6);

    public static final String kMaleValue = "m";
    public static final String kFemaleValue = "f";
    public static final String kTransValue = "t";
    public static final String kOtherValue = "o";
    public static final String kNeitherValue = "n";
    public static final String kUnknownValue = "u";

    /**
     * Indices for the key arrays.  Used to send back
     * correct value for user facing values.
     */
    public static final int KEY_SHORT_POS = 0;
    public static final int KEY_LONG_POS = 1;

    public int numVal;
    public static List<String> keysMale = Arrays.asList(kMaleValue, "male");
    public static List<String> keysFemale = Arrays.asList(kFemaleValue, "female");
    public static List<String> keysTrans = Arrays.asList(kTransValue, "trans", "transgender");
    public static List<String> keysOther = Arrays.asList(kOtherValue, "other");
    public static List<String> keysNeither = Arrays.asList(kNeitherValue, "neither");
    public static List<String> keysUnknown = Arrays.asList(kUnknownValue, "unknown");

    private Gender(int codeVal) {
        this.numVal = codeVal;
    }

    public int getNumVal() {
        return numVal;
    }

    /**
     * given a string object, do our best to return a Gender value.
     *
     * @param str incoming string value.
     * @return matching gender if found otherwise Unknown.
     */
    public static Gender genderFromString(final String str) {

        Gender rv = Unknown;

        // Null, empty and unmatched strings all give Unknown, as do "u" and "unknown". Matching
        // ignores case, so "MALE" and "Male" both give Male.
        if (null != str && !str.isEmpty()) {
            final String checkStr = str.toLowerCase();
            if (keysMale.contains(checkStr)) {
                rv = Male;
            } else if (keysFemale.contains(checkStr)) {
                rv = Female;
            } else if (keysTrans.contains(checkStr)) {
                rv = Trans;
            } else if (keysOther.contains(checkStr)) {
                rv = Other;
            } else if (keysNeither.contains(checkStr)) {
                rv = Neither;
            }
        }

        return rv;
    }

    /**
     * check to see if the gender value is within range.
     *
     * @param gender gender value to check.
     * @return true valid, else false.
     */
    public static boolean isValid(Gender gender) {
        // This accepts codes 1 to 6, which covers Male, Female, Unknown, Trans, Other and
        // Neither.
        // An unset (null) gender is not valid, so AccountInfo leaves it out.
        return gender != null && ((gender.getNumVal() >= Male.getNumVal())
                && (gender.getNumVal() <= Neither.getNumVal()));
    }

    public static String stringFromGender(Gender gender, boolean longLength) {

        List<String> retList;

        // A null gender makes this switch throw NullPointerException.
        switch (gender) {
            case Male:
                retList = keysMale;
                break;
            case Female:
                retList = keysFemale;
                break;
            case Other:
                retList = keysOther;
                break;
            case Neither:
                retList = keysNeither;
                break;
            case Trans:
                retList = keysTrans;
                break;
            case Unknown:
            default:
                retList = keysUnknown;
                break;
        }

        int index = KEY_SHORT_POS;
        if (longLength) {
            index++;
        }

        // Only the first two entries of a list are ever returned, so Trans gives "t" or "trans"
        // and never "transgender".
        return retList.get(index);
    }
}
