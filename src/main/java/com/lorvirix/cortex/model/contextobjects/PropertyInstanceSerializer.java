/*
 * Serialises any PropertyInstance by handing its apiRepresentation map to the Koin-provided Gson,
 * producing a JSON object keyed by the property name.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

public class PropertyInstanceSerializer implements JsonSerializer<PropertyInstance> {
    @Override
    public JsonElement serialize(PropertyInstance src, Type typeOfSrc, JsonSerializationContext context) {
        Gson gson = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));
        // The incoming context is unused; a separate Gson instance does the conversion.
        return gson.toJsonTree(src.apiRepresentation(), Map.class).getAsJsonObject();
    }
}
