/*
 * Builds a role from a JsonObject through CortexParser. It reads _id and name, and converts the
 * "all" and "include" arrays of id strings into ObjectId lists. equals compares Id and name, while
 * hashCode uses Id alone, so roles that are equal always share a hash.
 */
package com.lorvirix.cortex.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.LinkedList;
import java.util.List;

public class AccountRole {

    @SerializedName("_id")
    public ObjectId Id;
    public String name;

    /**
     * Stays null when the JSON has no "all" array; it is never set to an empty list in that case.
     */
    public List<ObjectId> all;
    public List<ObjectId> include;

    public AccountRole(JsonObject jsonObject, CortexParser parser) {

        this.Id = parser.parse(jsonObject, "_id", ObjectId.class);

        JsonArray all = parser.parse(jsonObject, "all", JsonArray.class);

        // An absent array leaves the field null. Each element present is read with getAsString and
        // wrapped in a new ObjectId, in array order.
        if (null != all) {

            this.all = new LinkedList<>();

            for (JsonElement item : all) {

                ObjectId objectId = new ObjectId(item.getAsString());
                this.all.add(objectId);
            }
        }

        JsonArray include = parser.parse(jsonObject, "include", JsonArray.class);

        // Same handling as "all": no array means a null field, otherwise one ObjectId for each
        // element.
        if (null != include) {

            this.include = new LinkedList<>();

            for (JsonElement item : include) {

                ObjectId objectId = new ObjectId(item.getAsString());
                this.include.add(objectId);
            }
        }

        this.name = parser.parse(jsonObject, "name", String.class);
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {

            return false;
        }

        if (!(obj instanceof AccountRole)) {

            return false;
        }

        AccountRole accountRole = (AccountRole) obj;
        // Both Id and name must match. Two roles with the same Id but different names are
        // therefore unequal, although they still hash alike.
        return this.Id.equals(accountRole.Id) && this.name.equals(accountRole.name);
    }

    public List<ObjectId> getAll() {
        return all;
    }

    public ObjectId getId() {
        return Id;
    }

    public List<ObjectId> getInclude() {
        return include;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Hashing on Id alone stays consistent with equals, because equal roles always have equal
        // Ids.
        return Id.hashCode();
    }
}
