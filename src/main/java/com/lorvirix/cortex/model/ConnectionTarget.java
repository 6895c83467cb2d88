package com.lorvirix.cortex.model;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.Account;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.primitives.ObjectId;
import com.lorvirix.cortex.model.primitives.Reference;

import org.koin.java.KoinJavaComponent;

/**
 * Represents a target from the connect response.
 */
public class ConnectionTarget {

    public String firstName;
    public String lastName;
    public String email;
    public Reference account;

    /**
     * Names are read only from a nested "name" object; if it is missing, both stay null.
     */
    public ConnectionTarget(JsonObject jsonObject, CortexParser parser) {

        JsonObject name = parser.parse(jsonObject, "name", JsonObject.class);

        if (name != null) {

            this.firstName = parser.parse(name, "first", String.class);
            this.lastName = parser.parse(name, "last", String.class);
        }

        this.email = parser.parse(jsonObject, "email", String.class);
        this.account = parser.parse(jsonObject, "account", Reference.class);
    }

    /**
     * Retrieves the account representation of the connection if it was set, which should
     * be the same as targetedId.
     *
     * @return the Reference of the account.
     */
    public Reference getAccount() {
        return this.account;
    }

    /**
     * The email of the connection if it was set.
     *
     * @return The email of the connection if it was set, else null.
     */
    public String getEmail() {
        return this.email;
    }

    /**
     * The first name of the connection if it was set.
     *
     * @return The first name of the connection if it was set, else null.
     */
    public String getFirstName() {
        return this.firstName;
    }

    /**
     * The last name of the connection if it was set.
     *
     * @return The last name of the connection if it was set, else null.
     */
    public String getLastName() {
        return this.lastName;
    }

    /**
     * The account reference takes precedence: when both account and email are set, only the ids
     * are compared. Email matching is exact and case-sensitive. The result is false when no user
     * is signed in.
     */
    public Boolean isTargetingCurrentUser() {

        Account aUser = KoinJavaComponent.get(SessionInfo.class).getCurrentUser();

        if (aUser != null && account != null) {

            return aUser.getId().equals(targetedId());

        } else if (aUser != null && email != null) {

            return aUser.getEmail().equals(email);

        } else {

            return false;
        }
    }

    /**
     * Requires account to be set; check getAccount() for null before calling.
     */
    public ObjectId targetedId() {
        return this.account.getId();
    }

}
