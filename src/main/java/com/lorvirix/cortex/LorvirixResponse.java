/*
 * Wraps one response body: the constructor reads its "object", "hasMore" and "data" members
 * through the given CortexParser, and getParsedData turns a list response's data array into
 * ObjectInstance objects.
 */
package com.lorvirix.cortex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * The object model of cortex responses.
 **/

public class LorvirixResponse {

    public String object;
    public Boolean hasMore;
    public JsonElement data;

    public LorvirixResponse(JsonObject jsonObject, CortexParser cortexParser) {
        object = cortexParser.parse(jsonObject, "object", String.class);
        hasMore = cortexParser.parse(jsonObject, "hasMore", Boolean.class);
        data = cortexParser.parse(jsonObject, "data", JsonElement.class);
    }

    public JsonElement getData() {
        return data;
    }

    public String getObject() {
        return object;
    }

    public boolean hasMore() {
        return hasMore;
    }

    public boolean isList() {
        return object.equals("list");
    }

    /**
     * Returns null unless object is "list" and data is a JSON array; the parser here is fetched
     * from Koin, not the one passed to the constructor.
     */
    public List<ObjectInstance> getParsedData() {
        if (data == null) {
            return null;
        }

        if (isList() && data.isJsonArray()) {
            return KoinJavaComponent.<CortexParser>get(CortexParser.class).createObjectInstances(data.getAsJsonArray());
        }

        return null;
    }
}
