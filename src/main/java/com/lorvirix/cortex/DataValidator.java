/*
 * Static checks that each return true or false for one string: validateCandidate picks a check by
 * ValidatorType, and every format check first requires a non-null, non-empty value via
 * validateNotEmptyString. Bad input values give false rather than an exception.
 */
package com.lorvirix.cortex;

import com.lorvirix.cortex.model.DateParseFormat;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;

import java.util.LinkedList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/*
 * Data Validation Class
 *
 * Class which validates the input data
 */
public class DataValidator {

    public static final String kNPIHealthUSPreffix = "80840";

	/**
	 * None returns true even for a null value; a null validatorType makes the enum switch throw
	 * NullPointerException.
	 */
	public static boolean validateCandidate(final String value, final ValidatorType validatorType) {
		boolean valid = false;

		switch (validatorType) {
		case None:
			valid = true;
			break;
		case NotEmtpyString:
			valid = validateNotEmptyString(value);
			break;
		case StringWithNoSpaces:
			valid = validateStringWithNoSpaces(value);
			break;
		case Email:
			valid = validateEmail(value);
			break;
		case PhoneNumber:
			valid = validatePhoneNumber(value);
			break;
		case VerificationCode:
			valid = validateVerificationCode(value);
			break;
		case NumericPositive:
			valid = validateNumericPositive(value);
			break;
		case NPI:
			valid = validateNPI(value);
			break;
		case Date:
				valid = validateDate(value);
				break;
		default:
			valid = false;
			break;
		}

		return valid;
	}
	public static boolean validateDate(final String value) {
		boolean valid=false;

		if(validateNotEmptyString(value)){

			// Tries each DateParseFormat in declaration order and stops at the first that parses;
			// any exception, including a failure to get CortexUtils from Koin, counts as a miss.
			for (DateParseFormat dateFormat:DateParseFormat.values()){
				try{
					KoinJavaComponent.<CortexUtils>get(CortexUtils.class).dateFromString(value,dateFormat);
					valid=true;
				}catch (final Exception dateParseError){
					valid=false;
					continue; // parse date with the next format
				}
				break; // break loop if the date is valid
			}
		}
		return valid;
	}

	public static boolean validateEmail(final String value) {
		boolean valid = validateNotEmptyString(value);

		if (valid) {
			valid = value.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}");
		}

		return valid;
	}

	public static boolean validateNPI( final String value) {
        boolean valid = validateNotEmptyString(value);

        if (valid) {

            valid = false;
            // Exactly ten ASCII digits are needed; anything else returns false before the
            // checksum.
            if (value.length() == 10) { // check length and only numeric chars
                valid = value.matches("^[0-9]{10}") ;
            }

        } else {
            return valid;
        }

        if (valid) {

            // validate with Luhn's Algorithm
            Integer nCheckDigit = Integer.valueOf(value.substring(value.length()-1));
            // The prefix plus nine payload digits always gives 14 digits, so odd indices are
            // doubled, starting with the rightmost payload digit. For 1234567893: doubled digits
            // sum to 31 (18 counts 9, 14 counts 5, 10 counts 1), the others 36, total 67; rounding
            // up to 70 leaves 3, matching the check digit.
            String sNPIHealthUS = kNPIHealthUSPreffix + value.substring(0,value.length()-1);

            List<Integer> lNPIdigits = new LinkedList<Integer>() ;
            for(int i = 0; i < sNPIHealthUS.length(); i++) {
                lNPIdigits.add(Integer.valueOf(Character.getNumericValue(sNPIHealthUS.charAt(i))));
            }

            int nNumSum = 0;
            for(int i = lNPIdigits.size()-1; i>=0;i--) {

                Integer nDigit = lNPIdigits.get(i);

                if (i % 2 != 0) {
                    nDigit*=2;
                }

                if (nDigit < 10) {
                    nNumSum += nDigit;

                } else {
                    String sDigit = String.valueOf(nDigit);
                    for(int j=0; j<sDigit.length(); j++) {
                        nNumSum+= Integer.valueOf(sDigit.substring(j, j + 1));
                    }
                }
            }

            int nValidValue = nNumSum % 10;

            if (nValidValue > 0) {
                nValidValue = nNumSum + (10 - nValidValue);
            } else {
                nValidValue = nNumSum;
            }

            if (nValidValue - nNumSum != nCheckDigit ) {
                valid = false;
            }
        }

        return valid;
	}
	
	public static boolean validateNotEmptyString( final String value) {
		return ((value != null) && (value.length() > 0));
	}

	public static boolean validateNumericPositive( final String value) {
		boolean valid = validateNotEmptyString(value);

		if (valid) {
			valid = false;
			
			try {
				// Integer.valueOf accepts a leading "+", so "+5" passes; "0", negatives and
				// out-of-range values such as "2147483648" give false.
				final Integer numValue = Integer.valueOf(value);			
				valid = ((numValue != null) && (numValue.intValue() > 0));
			}
			catch( NumberFormatException ex ) {
			}
		}

		return valid;
	}

	@SuppressWarnings("RegExpRedundantEscape")
	public static boolean validatePhoneNumber( final String value) {
		boolean valid = validateNotEmptyString(value);

		if (valid) {
			// An optional "+", a non-zero first digit, then 1 to 14 more digits: 2 to 15 digits in
			// all, with no spaces or dashes.
			valid = value.matches("^\\+?[1-9]\\d{1,14}$");
		}

		return valid;
	}

	public static boolean validateStringWithNoSpaces( final String value) {
		return ((validateNotEmptyString(value)) && (!value.contains(Constants.kBlankSpace)) && (!value.contains(Constants.kApostrophe)));
	}

	public static boolean validateUsername( final String value) {
		return validateStringWithNoSpaces(value);
	}

	public static boolean validateVerificationCode( final String value) {
		boolean valid = validateNotEmptyString(value);

		if (valid) {
			// Exactly six ASCII digits; leading zeros are allowed, as in "012345".
			valid = value.matches("^[0-9]{6}$");
		}

		return valid;
	}



}
