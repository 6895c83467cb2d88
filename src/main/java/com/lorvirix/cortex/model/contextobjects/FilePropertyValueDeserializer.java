/*
 * Gson adapter that builds each FilePropertyValue through its JSON constructor with the parser
 * given at creation, so its facets and uploads are parsed by that constructor rather than filled
 * by reflection.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class FilePropertyValueDeserializer implements JsonDeserializer<FilePropertyValue> {

    public final CortexParser cortexParser;

    public FilePropertyValueDeserializer(CortexParser cortexParser){
        this.cortexParser = cortexParser;
    }

    @Override
    public FilePropertyValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Non-object JSON makes getAsJsonObject throw before any constructor runs.
        return new FilePropertyValue(json.getAsJsonObject(), cortexParser);
    }
}
