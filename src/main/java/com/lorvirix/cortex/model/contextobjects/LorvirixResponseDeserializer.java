package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.lorvirix.cortex.LorvirixResponse;

import java.lang.reflect.Type;

/**
 * Builds each LorvirixResponse through its own constructor so nested content is parsed with the
 * shared CortexParser, not plain Gson reflection.
 */
public class LorvirixResponseDeserializer implements JsonDeserializer<LorvirixResponse> {

    public final CortexParser cortexParser;

    public LorvirixResponseDeserializer(CortexParser cortexParser){
        this.cortexParser = cortexParser;
    }

    @Override
    public LorvirixResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return new LorvirixResponse(json.getAsJsonObject(), cortexParser);
    }

}
