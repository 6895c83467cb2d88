/*
 * Definition type that adds nothing to BaseDefinition, whose constructor does all the parsing.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonObject;

public class ObjectDefinition extends BaseDefinition {

    public ObjectDefinition(JsonObject json, CortexParser cortexParser)  {
        super(json, cortexParser);
    }
}
