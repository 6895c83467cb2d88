/*
 * Gson adapter that builds an ObjectId from a JSON primitive's string form; non-primitive input
 * makes getAsJsonPrimitive throw.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.lang.reflect.Type;

public class ObjectIdDeserializer implements JsonDeserializer<ObjectId> {

    @Override
    public ObjectId deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        // getAsString also accepts numeric and boolean primitives and turns them into text.
        String id = primitive.getAsString();
        return new ObjectId(id);
    }
}
