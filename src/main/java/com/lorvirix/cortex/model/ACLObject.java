/*
 * Models one ACL entry that Gson reads from JSON. Static helpers return fixed ACLAccessTarget and
 * ACLLevel constants, aclLevelFromNumber turns a nullable number into a level, and
 * aclObjectsWithAttributes deserialises a JsonArray into a list of entries using the Gson instance
 * that Koin supplies.
 */
package com.lorvirix.cortex.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.LinkedList;
import java.util.List;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

/**
 * Object representing an ACL entry.
 */
public class ACLObject {

    /**
     * Gson reads this field from the JSON key "_id", not from the field name.
     */
    @SerializedName("_id")
    public ObjectId Id;
    public ACLAccessTarget type;

    // The principal this chunk targets.
    public String target;

    // ACL level of this chunk.
    public ACLLevel allow;

    public static ACLAccessTarget aclAccessTargetAccount() {
        return ACLAccessTarget.Account;
    }

    public static ACLAccessTarget aclAccessTargetRole() {
        return ACLAccessTarget.Role;
    }

    public static ACLAccessTarget aclAccessTargetTeam() {
        return ACLAccessTarget.Team;
    }

    public static ACLLevel aclLevelAdmin() {
        return ACLLevel.Admin;
    }

    public static ACLLevel aclLevelConnected() {
        return ACLLevel.Connected;
    }

    public static ACLLevel aclLevelDelete() {
        return ACLLevel.Delete;
    }

    /**
     * A null number yields NotSet. Any other number goes through ACLLevel.getAclLevel, so an
     * out-of-range value such as 12 also becomes NotSet.
     */
    public static ACLLevel aclLevelFromNumber(Integer number) {

        if (number == null) {

            return ACLLevel.NotSet;

        } else {

            return ACLLevel.getAclLevel(number);
        }
    }

    public static ACLLevel aclLevelPublic() {
        return ACLLevel.Public;
    }

    public static ACLLevel aclLevelRead() {
        return ACLLevel.Read;
    }

    public static ACLLevel aclLevelReserved() {
        return ACLLevel.Reserved;
    }

    public static ACLLevel aclLevelShare() {
        return ACLLevel.Share;
    }

    public static ACLLevel aclLevelUniversallyReadable() {
        return ACLLevel.UniversallyReadable;
    }

    public static ACLLevel aclLevelUpdate() {
        return ACLLevel.Update;
    }

    /**
     * Returns null, not an empty list, when the array is null or has no elements. Elements the
     * adapter turns into null are skipped, so an array of three elements with one such entry
     * yields a list of two.
     */
    public static List<ACLObject> aclObjectsWithAttributes(JsonArray attributes) {

        List<ACLObject> result = null;

        if (attributes != null && attributes.size() > 0) {

            // Requires a Gson bound in Koin under the qualifier "gson". The adapter is looked up
            // once before the loop and reused for every element.
            final TypeAdapter<ACLObject> typeAdapter = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"))
                    .getAdapter(ACLObject.class);
            result = new LinkedList<>();

            for (JsonElement jsonElement : attributes) {

                ACLObject newItem = typeAdapter.fromJsonTree(jsonElement);

                if (newItem != null) {

                    result.add(newItem);
                }
            }
        }

        return result;
    }
}
