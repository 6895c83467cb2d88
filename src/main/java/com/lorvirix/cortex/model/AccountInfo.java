package com.lorvirix.cortex.model;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.DataValidator;
import com.lorvirix.cortex.ValidatorType;
import com.lorvirix.cortex.model.contextobjects.BaseDefinition;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;
import com.lorvirix.cortex.model.contextobjects.SchemaManager;

import java.text.ParseException;
import java.util.Date;

import org.koin.java.KoinJavaComponent;

/**
 * Helper. Provides account info structure for Account creations and update calls.
 */
public class AccountInfo {

    public String email;
    public String mobile;
    public String firstName;
    public String lastName;
    public String password;
    public Gender gender;
    public Date dob;
    public String role;
    public String specialty;
    public String affiliation;
    public String licenseState;
    public String licenseNumber;
    public String npi;

    private AccountInfo(Builder builder) {
        email = builder.email;
        mobile = builder.mobile;
        firstName = builder.firstName;
        lastName = builder.lastName;
        password = builder.password;
        gender = builder.gender;
        dob = builder.dob;
        role = builder.role;
        specialty = builder.specialty;
        affiliation = builder.affiliation;
        npi = builder.npi;
        licenseState = builder.licenseState;
        licenseNumber = builder.licenseNumber;
    }

    /**
     * Builds the request body. Null fields are left out rather than sent as JSON null, and an
     * empty "profile" object is never sent.
     */
    public JsonObject apiFormat() {
        JsonObject apiJsonObject = new JsonObject();

        // The name object is sent only when both parts are set, so a lone first or last name is
        // dropped.
        if (firstName != null && lastName != null) {

            JsonObject nameJsonObject = new JsonObject();
            nameJsonObject.addProperty("first", firstName);
            nameJsonObject.addProperty("last", lastName);
            apiJsonObject.add("name", nameJsonObject);
        }

        if (email != null) {
            apiJsonObject.addProperty("email", email);
        }

        if (mobile != null) {
            apiJsonObject.addProperty("mobile", mobile);
        }

        if (password != null) {
            apiJsonObject.addProperty("password", password);
        }

        // Gender must pass Gender.isValid, so an unset or out-of-range gender is left out.
        if (Gender.isValid(gender)) {
            apiJsonObject.addProperty("gender", Gender.stringFromGender(gender, false));
        }

        // The dob format follows the account schema. A date-only property is sent as YYYY_MM_DD
        // and any other as Long. With no account definition it falls back to YYYY_MM_DD.
        if (dob != null) {

            final BaseDefinition baseDefinition = KoinJavaComponent.get(SchemaManager.class).getDefinition("account");
            DateParseFormat dateParseFormat;

            if (null != baseDefinition) {

                // Requires the account definition to declare dob, since the returned property is
                // used directly.
                if (baseDefinition.propertyWithName("dob", null).getDateOnly()) {

                    dateParseFormat = DateParseFormat.YYYY_MM_DD;

                } else {

                    dateParseFormat = DateParseFormat.Long;
                }

            } else {

                dateParseFormat = DateParseFormat.YYYY_MM_DD;
            }

            // If formatting throws, the stack trace is printed and dob is left out; the rest of
            // the body is still returned.
            try {

                apiJsonObject.addProperty("dob", KoinJavaComponent.get(CortexUtils.class).stringFromDate(dob, dateParseFormat));

            } catch (ParseException e) {

                e.printStackTrace();
            }
        }

        if (role != null) {
            apiJsonObject.addProperty("role", role);
        }

        // Provider fields are collected first and attached only if at least one of them was set.
        JsonObject providerJsonObject = new JsonObject();

        if (affiliation != null) {
            providerJsonObject.addProperty("affiliation", affiliation);
        }

        if (specialty != null) {
            providerJsonObject.addProperty("specialty", specialty);
        }

        if (npi != null) {
            providerJsonObject.addProperty("npi", npi);
        }

        // license
        JsonObject licenseJsonObject = new JsonObject();

        if (licenseNumber != null) {
            licenseJsonObject.addProperty("number", licenseNumber);
        }

        if (licenseState != null) {
            licenseJsonObject.addProperty("state", licenseState);
        }

        // license sits inside provider, so a license number or state alone still produces
        // profile.provider.license.
        if (licenseJsonObject.entrySet().size() > 0) {

            providerJsonObject.add("license", licenseJsonObject);
        }

        // Example: with only npi set the body gets {"profile":{"provider":{"npi":...}}}. With no
        // provider or license field set, "profile" is omitted.
        if (providerJsonObject.entrySet().size() > 0) {

            JsonObject profileJsonObject = new JsonObject();
            profileJsonObject.add("provider", providerJsonObject);
            apiJsonObject.add("profile", profileJsonObject);
        }

        return apiJsonObject;
    }

    // Class Builder
    public static class Builder {

        /**
         * type is used only for validation in build() and is not copied into AccountInfo.
         */
        public AccountInfoType type;
        public String email;
        public String mobile;
        public String firstName;
        public String lastName;
        public String password;
        public Gender gender;
        public Date dob;
        public String role;
        public String specialty;
        public String affiliation;
        public String npi;
        public String licenseState;
        public String licenseNumber;

        /**
         * Create an account info builder.
         *
         * @param infoType Define info type. Registration or Update? Helps to determine which fields should be validated.
         * @return Account info builder
         */
        public static Builder infoType(final AccountInfoType infoType) {
            // This is the factory that sets type, which isValid switches on.
            Builder builder = new Builder();
            builder.type = infoType;
            return builder;
        }

        /**
         * type must be non-null, because switching on a null enum throws NullPointerException.
         * Update and any other type accept every field unchecked. Only Registration validates
         * email, mobile as a phone number, and non-empty first and last names.
         */
        private boolean isValid() {

            boolean valid = true;

            switch (type) {

                case Update:
                default: {

                    break;
                }

                case Registration: {

                    // The && chain stops at the first failing field, and the exception message
                    // does not say which field it was.
                    valid = DataValidator.validateEmail(email) &&
                            DataValidator.validateCandidate(mobile, ValidatorType.PhoneNumber) &&
                            DataValidator.validateCandidate(firstName, ValidatorType.NotEmtpyString) &&
                            DataValidator.validateCandidate(lastName, ValidatorType.NotEmtpyString);

                    break;
                }
            }

            return valid;
        }

        /**
         * Provide healthcare professional's affiliation.
         *
         * @param affiliation Affiliation
         * @return builder
         */
        public Builder affiliation(@NonNull final String affiliation) {
            this.affiliation = affiliation;
            return this;
        }

        /**
         * Finish building of Account Info.
         *
         * @return valid AccountInfo instance
         * @throws IllegalArgumentException When {@link Builder#infoType(AccountInfoType)} is
         *                                  registration and any field necessary for registration have invalid format.
         */
        public AccountInfo build() throws IllegalArgumentException {

            // validate
            if (isValid()) {

                // Fields are copied into the new instance, so later builder calls do not change an
                // AccountInfo already built.
                return new AccountInfo(this);

            } else {

                throw new IllegalArgumentException("firstName, lastName, email, mobile must be provided and valid. " +
                        "Check the documentation.");
            }
        }

        /**
         * Provide user DoB in form of java.util.Date
         *
         * @param dob Date of birth
         * @return builder
         */
        public Builder dob(@NonNull final Date dob) {
            this.dob = dob;
            return this;
        }

        /**
         * Provide user's valid email
         *
         * @param email Valid email address
         * @return builder
         */
        public Builder email(@NonNull final String email) {
            this.email = email;
            return this;
        }

        /**
         * Provide user's first name.
         *
         * @param firstName First name
         * @return builder
         */
        public Builder firstName(@NonNull final String firstName) {
            this.firstName = firstName;
            return this;
        }

        /**
         * Provide user's gender
         *
         * @param gender Gender
         * @return builder
         */
        public Builder gender(@NonNull final Gender gender) {
            this.gender = gender;
            return this;
        }

        /**
         * Provide user's last name.
         *
         * @param lastName Last name
         * @return builder
         */
        public Builder lastName(@NonNull final String lastName) {
            this.lastName = lastName;
            return this;
        }

        /**
         * Provide healthcare professional's license number.
         *
         * @param licenseNumber License number
         * @return builder
         */
        public Builder licenseNumber(@NonNull final String licenseNumber) {
            this.licenseNumber = licenseNumber;
            return this;
        }

        /**
         * Provide healthcare professional's license state.
         *
         * @param licenseState License state
         * @return builder
         */
        public Builder licenseState(@NonNull final String licenseState) {
            this.licenseState = licenseState;
            return this;
        }

        /**
         * Provide user's phone number.
         *
         * @param mobile phone number
         * @return builder
         */
        public Builder mobile(@NonNull final String mobile) {
            this.mobile = mobile;
            return this;
        }

        /**
         * Provide healthcare professional's NPI.
         *
         * @param npi NPI
         * @return builder
         */
        public Builder npi(@NonNull final String npi) {
            this.npi = npi;
            return this;
        }

        /**
         * Provide password.
         *
         * @param password Readable password
         * @return builder
         */
        public Builder password(@NonNull final String password) {
            this.password = password;
            return this;
        }

        /**
         * Provide healthcare professional's info.
         *
         * @param specialty     Speciality
         * @param affiliation   Affiliation
         * @param npi           NPI
         * @param licenseState  License state
         * @param licenseNumber license number
         * @return builder
         */
        public Builder providerInfo(@NonNull final String specialty,
                                    @NonNull final String affiliation,
                                    final String npi,
                                    final String licenseState,
                                    final String licenseNumber) {

            // All five provider fields are overwritten. Passing null for npi or the license values
            // clears anything set earlier with npi(), licenseState() or licenseNumber().
            this.specialty = specialty;
            this.affiliation = affiliation;
            this.npi = npi;

            this.licenseState = licenseState;
            this.licenseNumber = licenseNumber;

            return this;
        }

        /**
         * Provide a role to apply to this account.
         *
         * @param role Role
         * @return builder
         */
        public Builder role(@NonNull final String role) {
            this.role = role;
            return this;
        }

        /**
         * Provide user's healthcare professional speciality.
         *
         * @param specialty Speciality
         * @return builder
         */
        public Builder specialty(@NonNull final String specialty) {
            this.specialty = specialty;
            return this;
        }

    }
}
