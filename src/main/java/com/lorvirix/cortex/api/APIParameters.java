/*
 * Holds request parameters as one JSON object keyed by parameter name, builds it up by merging,
 * and renders it three ways: as JSON, as a map of string lists, or as an encoded query string.
 * Every addParameters overload funnels into addParameter, which merges objects key by key and
 * appends arrays, so values gathered from several sources under one key combine rather than
 * replace. The read-out methods only read jsonParameters, and getParametersAsMultiKeyMap is built
 * on getParametersAsMultiMap.
 */
package com.lorvirix.cortex.api;

import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class APIParameters {

    public JsonObject jsonParameters;

    public APIParameters() {
        this.jsonParameters = new JsonObject();
    }

    /**
     * The given object is stored by reference, not copied, so later merges into this instance also
     * change the caller's object.
     */
    public APIParameters(JsonObject jsonParameters) {
        super();
        this.jsonParameters = jsonParameters;
    }

    /**
     * When the key is new the element itself is stored; otherwise two objects merge with the new
     * entries overwriting equal keys, and two arrays are concatenated, e.g. expand ["a"] then
     * ["b"] gives ["a","b"]. Any other pairing, such as an object with an array, throws
     * IllegalStateException.
     */
    private void addParameter(@NonNull String key, @NonNull JsonElement jsonElement) {

        JsonElement existElem = jsonParameters.get(key);
        if (existElem == null) {
            jsonParameters.add(key, jsonElement);
        } else {
            if (existElem.isJsonObject() && jsonElement.isJsonObject()) {

                JsonObject existObj = (JsonObject) existElem;
                JsonObject newObj = (JsonObject) jsonElement;

                for (Map.Entry<String, JsonElement> entry : newObj.entrySet()) {
                    existObj.add(entry.getKey(), entry.getValue());
                }

            } else if (existElem.isJsonArray() && jsonElement.isJsonArray()) {

                JsonArray existArray = (JsonArray) existElem;
                JsonArray newArray = (JsonArray) jsonElement;

                existArray.addAll(newArray);

            } else {
                throw new IllegalStateException("There parameters can't be merged: " + existElem.toString() + " WITH " + jsonElement.toString());
            }
        }
    }

    /**
     * Returns null for JSON null, the bare text of a primitive (a string without its quotes), and
     * JSON text for arrays and objects.
     */
    @Nullable
    private String jsonElementToString(@NonNull JsonElement elem) {

        if (elem.isJsonNull()) {
            return null;
        }
        if (!elem.isJsonArray() && !elem.isJsonObject()) {
            return (elem.getAsString() );
        } else {
            return elem.toString();
        }
    }

    /**
     * Each key's values become one JSON string array, so a key already present gets the new values
     * appended by addParameter.
     */
    public void addParameters(MultiMap kv) {
        for (Map.Entry<String, List<String>> entry : kv.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            addParameter(key, new Gson().toJsonTree(value, List.class));
        }
    }

    public void addParameters(JsonObject jsonObject) {
        Set<Map.Entry<String, JsonElement>> items = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> item : items) {
            addParameter(item.getKey(), item.getValue());
        }
    }

    public void addParameters(APIParameters parameters) {
        addParameters(parameters.jsonParameters);
    }

    public JsonObject getParametersAsJson() {
        return this.jsonParameters;
    }

    /**
     * Flattens the multimap with one put per value; the empty case returns an immutable empty map.
     */
    public Map<String, String> getParametersAsMultiKeyMap() {
        final HashMap<String, List<String>> parameters = getParametersAsMultiMap();
        if (parameters == null || parameters.isEmpty()) {
            // ensure we have non-null result
            return Collections.emptyMap();
        } else {
            final QueryMap map = new QueryMap();
            for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
                final List<String> items = entry.getValue();
                for (String value : items) {
                    map.put(entry.getKey(), value);
                }
            }
            return map;
        }
    }

    public MultiMap getParametersAsMultiMap() {

        final MultiMap multiMap = new MultiMap();

        for (Map.Entry<String, JsonElement> jsonEntry : jsonParameters.entrySet()) {

            String key = jsonEntry.getKey();
            JsonElement elem = jsonEntry.getValue();

            // A lone value is wrapped in a one-element array so both shapes go through the same
            // loop.
            JsonArray array = elem.isJsonArray() ? (JsonArray) elem : new JsonArray();
            if (!elem.isJsonArray()) {
                array.add(elem);
            }

            // pipeline keeps its whole array as a single JSON string, e.g. [{...},{...}] stays one
            // value; other keys give one string per item, and items that are JSON null are dropped
            // by MultiMap.put.
            if (key.equals("pipeline")) {
                multiMap.put(key, jsonElementToString(array));
            } else {
                for (JsonElement item : array) {
                    multiMap.put(key, jsonElementToString(item));
                }
            }
        }

        return multiMap;
    }

    public String getParametersAsQueryString() {

        StringBuilder queryParameters = new StringBuilder();
        Set<Map.Entry<String, JsonElement>> entries = jsonParameters.entrySet();
        Iterator<Map.Entry<String, JsonElement>> setIt = entries.iterator();

        while (setIt.hasNext()) {

            Map.Entry<String, JsonElement> elem = setIt.next();
            String key = elem.getKey();
            String value;

            try {
                // getAsString succeeds for primitives and single-element arrays. Objects and
                // longer arrays throw and fall back to JSON text, e.g. expand's ["a","b"], which
                // is encoded below like every value.
                value = elem.getValue().getAsString();
            } catch (Exception ex) {
                value = elem.getValue().toString();
            }

            // Key and value are both percent-encoded; an & goes only between entries, so an empty
            // object gives an empty string.
            queryParameters.append(Uri.encode(key))
                    .append("=")
                    .append(Uri.encode(value));

            if (setIt.hasNext()) {
                queryParameters.append("&");
            }
        }

        return queryParameters.toString();
    }

}
