package com.lorvirix.cortex.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.Map;

/**
 * Should be created with {@link #createTarget(String, ObjectId, ACLLevel, JsonObject, Boolean)}.
 * Target properties not specified in the function parameters can be specified in attributes as JsonObject.
 */
public class ConnectTarget extends Target {

    public ConnectTarget(JsonObject target) {
        super(target);
    }

    /**
     * Create a connection target.
     *
     * @param object     Object name, like "Case" or "account".
     * @param identifier Identifier specifying which item it is referring to.
     * @param request    ACL level to give to the specified principal.
     * @param attributes Additional properties to add to the target.
     * @param auto       Value of the "auto" property, added only if not null.
     * @return ConnectTarget.
     */
    public static ConnectTarget createTarget(String object, ObjectId identifier, ACLLevel request, JsonObject attributes, Boolean auto) {

        final JsonObject aggregatedTarget = new JsonObject();
        aggregatedTarget.addProperty("object", object);

        // add these properties if they have values
        if (identifier != null) {
            aggregatedTarget.addProperty("_id", identifier.stringRepresentation());
        }

        // request must be non-null. NotSet leaves "access" out, so no level is sent.
        if (request.getNumVal() != ACLLevel.NotSet.getNumVal()) {
            aggregatedTarget.addProperty("access", request.getNumVal());
        }

        // Attributes are copied after object, _id and access. A key such as "object" in attributes
        // therefore replaces the value set above.
        if (attributes != null) {

            // add the specified properties
            for (Map.Entry<String, JsonElement> entry : attributes.entrySet()) {

                aggregatedTarget.add(entry.getKey(), entry.getValue());
            }
        }

        // auto is written last, so it overrides any "auto" key in attributes.
        if (auto != null) {
            aggregatedTarget.addProperty("auto", auto);
        }

        return new ConnectTarget(aggregatedTarget);
    }

    /**
     * Create an account connection target.
     *
     * @param email     Email of the client to be invited.
     * @param firstName First name of the client to be invited.
     * @param lastName  Last name of the client to be invited
     * @param level     ACL level to assign to the invited client.
     * @return ConnectTarget
     */
    public static ConnectTarget createTarget(String email, String firstName, String lastName, ACLLevel level) {

        // The name object is added only when both parts are given. The call uses object "account"
        // with no identifier and no auto flag.
        JsonObject attributes = new JsonObject();

        attributes.addProperty("email", email);

        if (firstName != null && lastName != null) {

            JsonObject name = new JsonObject();
            name.addProperty("first", firstName);
            name.addProperty("last", lastName);
            attributes.add("name", name);
        }

        return ConnectTarget.createTarget("account", null, level, attributes, null);
    }
}
