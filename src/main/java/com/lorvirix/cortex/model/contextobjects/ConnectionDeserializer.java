/*
 * Gson adapter that builds each Connection from the incoming JSON object with the parser supplied
 * at construction, so one parser serves every Connection that Gson decodes; JSON that is not an
 * object makes getAsJsonObject throw.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ConnectionDeserializer implements JsonDeserializer<Connection> {

    public final CortexParser cortexParser;

    public ConnectionDeserializer(final CortexParser cortexParser) {
        this.cortexParser = cortexParser;
    }

    @Override
    public Connection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        return new Connection(json.getAsJsonObject(),cortexParser);
    }
}
