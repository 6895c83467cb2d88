package com.lorvirix.cortex;

/*
 *	Validator type
 *		
 *	Valid validators used for testing the input data
 *
 */
public enum ValidatorType {
	
  /* No validation, input can be anything, even null */
  None( 0 ),
  /* Can't be 0 length string */
  NotEmtpyString( 1 ),
  /* Can't be empty string, also can't contain any spaces or apostrophes */  
  StringWithNoSpaces( 2 ),
  /* Check against valid email structure */
  Email( 3 ),
  /* Check for a valid phone number format */
  PhoneNumber( 4 ),
  /* Check for a valid NPI number format */
    NPI(5),
  /* Check for valid verification code format / 6 digits */
  VerificationCode( 6 ),
    /* Strings that represent only a postive integer value */
    NumericPositive( 7 ),
    /* Strings that can be parsed as a date */
    Date( 8 ),
	;

  /**
   * getValue maps these numbers back by hand, so a new constant needs a case there as well.
   */
  public int   numVal;
  
  ValidatorType(int numVal) {
    this.numVal = numVal;
  }

  /**
   * Retrieves ValidatorType by numerical value 
   */
  public static ValidatorType getValue(int i) {
    switch (i) {
    case 0: return ValidatorType.None;
    case 1: return ValidatorType.NotEmtpyString;
    case 2: return ValidatorType.StringWithNoSpaces;
    case 3: return ValidatorType.Email;
    case 4: return ValidatorType.PhoneNumber;
    case 5: return ValidatorType.NPI;
    case 6: return ValidatorType.VerificationCode;
    case 7: return ValidatorType.NumericPositive;
    case 8: return ValidatorType.Date;
    // Any unknown number maps to None, which validateCandidate accepts for every input, null
    // included.
    default: return ValidatorType.None;
    }
  }

  /**
   * Retrieves ValidatorType associated numerical value 
   */
  public int getNumVal() {
    return numVal;
  }
}
