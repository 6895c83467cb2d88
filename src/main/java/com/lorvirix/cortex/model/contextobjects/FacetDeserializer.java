/*
 * Gson adapter that builds each Facet through its JSON constructor with the CortexParser given at
 * creation, instead of letting Gson fill fields by reflection.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class FacetDeserializer implements JsonDeserializer<Facet> {

    public final CortexParser cortexParser;

    public FacetDeserializer(CortexParser cortexParser){
        this.cortexParser = cortexParser;
    }

    @Override
    public Facet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsJsonObject throws IllegalStateException when the element is not a JSON object, such
        // as an array or a primitive.
        return new Facet(json.getAsJsonObject(), cortexParser);
    }
}
