package com.lorvirix.cortex.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.HashMap;
import java.util.List;

public class APIParameterFactory {

    /**
     * Only null counts as no path, so path "c" with key "where" gives "c.where", but an empty path
     * gives ".where".
     */
    public static String completePathFrom(@NonNull String key, String path) {
        if (null != path) {
            return path + "." + key;
        }
        return key;
    }

    /**
     * @param and  The conditions to be used in the "$and" operator.
     * @param path The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains the $and condition.
     */
    public static APIParameters parametersWithAndCondition(@NonNull JsonArray and, @Nullable String path) {
        // The conditions array is stored by reference, so later changes to it show up in the
        // returned parameters.
        JsonObject operator = new JsonObject();
        operator.add("$and", and);
        return parametersWithWhere(operator, path);
    }

    /**
     * @param field  The field to be tested.
     * @param all    The list with all values to be tested.
     * @param path   The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains: {field: {$all: all}}
     */
    public static APIParameters parametersWithContainsAllValues(@NonNull String field, @NonNull List<String> all, @Nullable String path) {
        // Serializing as List gives a JSON string array, so {"tags": {"$all": ["a", "b"]}} for all
        // = [a, b].
        return whereParametersWithOperator("$all", field, new Gson().toJsonTree(all, List.class), path);
    }

    @NonNull
    public static APIParameters parametersWithCustomParameters(@NonNull JsonObject jsonObject) {
        // The object is wrapped, not copied: it becomes this instance's storage, and merges into
        // these parameters change it.
        return new APIParameters(jsonObject);
    }

    /**
     * @param field  The field to be tested.
     * @param match  The matcher definitions to be tested.
     * @param path   The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains: {field: {$elemMatch: match}}
     */
    public static APIParameters parametersWithElementMatches(@NonNull String field, @NonNull HashMap match, @Nullable String path) {
        // The map goes through Gson as is, so nested maps become nested JSON objects under
        // $elemMatch.
        return whereParametersWithOperator("$elemMatch", field, new Gson().toJsonTree(match), path);
    }

    // Adds each path as an "expand" value, prefixed with the given path if present.
    public static APIParameters parametersWithExpandPaths(String path, String... paths){
        // A null or empty paths array gives null rather than empty parameters;
        // parametersWithParameters skips nulls, so the result can be passed straight to it.
        if (paths != null && paths.length > 0) {
            final APIParameters params = new APIParameters();
            final MultiMap kv = new MultiMap();
            for (String item : paths) {
                // Path "c" with paths "a", "b" gives expand = ["c.a", "c.b"]. An empty path adds
                // no prefix here, unlike completePathFrom.
                item = (path != null && path.length() > 0) ? (path + "." + item) : item;
                // Every item goes under the same key, so the values end up as one JSON string
                // array.
                kv.put("expand", item);
            }
            params.addParameters(kv);
            return params;
        }
        return null;
    }
        
    // Adds each path as an "include" value, prefixed with the given path if present.
    public static APIParameters parametersWithIncludePaths(String path, String... paths){
        // Same rules as parametersWithExpandPaths: null for no paths, prefix only for a non-empty
        // path.
        if (paths != null && paths.length > 0) {
            final APIParameters params = new APIParameters();
            final MultiMap kv = new MultiMap();
            for (String item : paths) {
                item = (path != null && path.length() > 0) ? (path + "." + item) : item;
                kv.put("include", item);
            }
            params.addParameters(kv);
            return params;
        }
        return null;
    }

    // Adds each path as a "paths" value, prefixed with the given path if present.
    public static APIParameters parametersWithLimitPaths(String path, String... paths){
        // Same rules as parametersWithExpandPaths, stored under the "paths" key.
        if (paths != null && paths.length > 0) {
            final APIParameters params = new APIParameters();
            final MultiMap kv = new MultiMap();
            for (String item : paths) {
                item = (path != null && path.length() > 0) ? (path + "." + item) : item;
                kv.put("paths", item);
            }
            params.addParameters(kv);
            return params;
        }
        return null;
    }


    /**
     * @param limit The max for the result (no path needed).
     * @return The {@link APIParameters} where the path ("limit") contains the limit.
     */
    public static APIParameters parametersWithLimitResultsTo(int limit) {
        // Zero or a negative limit gives null, so no limit is sent at all.
        if (limit > 0) {
            final APIParameters params = new APIParameters();
            final MultiMap kv = new MultiMap();
            kv.put("limit", Integer.valueOf(limit).toString());
            params.addParameters(kv);
            return params;
        }
        return null;
    }

    /**
     * @param type The notification type id (no path needed).
     * @return The {@link APIParameters} where the path ("type") contains the type id.
     */
    public static APIParameters parametersWithNotificationType(ObjectId type) {
        // A null type gives null rather than empty parameters.
        if (type != null) {
            final APIParameters params = new APIParameters();
            final MultiMap kv = new MultiMap();
            kv.put("type", type.stringRepresentation());
            params.addParameters(kv);
            return params;
        }
        return null;
    }

    /**
     * @param or   The conditions to be used in the "$or" operator.
     * @param path The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains the $or condition.
     */
    public static APIParameters parametersWithOrCondition(@NonNull JsonArray or, @Nullable String path) {
        JsonObject operator = new JsonObject();
        operator.add("$or", or);
        return parametersWithWhere(operator, path);
    }

    @NonNull
    public static APIParameters parametersWithParameters(APIParameters... parameters) {

        // Never returns null. Items are merged in order: object values such as "where" are merged
        // one key deep with later keys winning, arrays are joined, and mixed kinds throw
        // IllegalStateException.
        final APIParameters params = new APIParameters();
        if (parameters != null) {
            for (APIParameters parameterItem : parameters) {
                // Lets callers pass the null results of the other factory methods directly.
                if (parameterItem != null) {
                    params.addParameters(parameterItem);
                }
            }
        }

        return params;
    }

    /**
     * @param pipeline The pipeline to be applied.
     * @param path     The path to be applied.
     * @return The {@link APIParameters} where the path ("pipeline") contains the pipeline defined.
     */
    public static APIParameters parametersWithPipeline(@NonNull JsonArray pipeline, @Nullable String path) {
        // With path "c" the key becomes "c.pipeline". getParametersAsMultiMap joins the whole
        // array into one value only for the exact key "pipeline"; under any other key each stage
        // is sent separately.
        String keyPath = completePathFrom("pipeline", path);
        JsonObject jsonObject = new JsonObject();
        jsonObject.add(keyPath, pipeline);
        return parametersWithCustomParameters(jsonObject);
    }

    /**
     * @param field  The field to be tested.
     * @param number The size value to be tested.
     * @param path   The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains: {field: {$size: number}}
     */
    public static APIParameters parametersWithSizeMatches(@NonNull String field, @NonNull Number number, @Nullable String path) {
        // {"items": {"$size": 3}} for number = 3.
        return whereParametersWithOperator("$size", field, new Gson().toJsonTree(number), path);
    }

    /**
     * @param skipQtd The number of items to be skipped.
     * @return The {@link APIParameters} where the path ("skip") contains the skip count.
     */
    public static APIParameters parametersWithSkip(Integer skipQtd) {
        // Zero is kept here, unlike the limit, so an explicit skip of 0 is sent.
        if (skipQtd >= 0) {
            final APIParameters params = new APIParameters();
            final MultiMap kv = new MultiMap();
            kv.put("skip", skipQtd.toString());
            params.addParameters(kv);
            return params;
        }
        return null;
    }

    public static APIParameters parametersWithSort(JsonObject sort, String path) {
        if (sort != null) {
            // The sort object is stored by reference under "sort" or "<path>.sort".
            return parametersWithCustomParameters(completePathFrom("sort", path), sort);
        }
        return null;
    }

    /**
     * @param objectId The id of the object after which results start.
     * @return The {@link APIParameters} where the path ("startingAfter") contains the object id.
     */
    @Deprecated
    public static APIParameters parametersWithStartingAfter(@NonNull ObjectId objectId) {
        final APIParameters params = new APIParameters();
        final MultiMap kv = new MultiMap();
        kv.put("startingAfter", objectId.stringRepresentation());
        params.addParameters(kv);
        return params;
    }

    /**
     * @param field  The field to be tested.
     * @param value  The value to be tested.
     * @param path   The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains: {field: {$gt: value}}
     */
    public static APIParameters parametersWithValueGraterThan(@NonNull String field, @NonNull Object value, @Nullable String path) {
        // Gson turns the value into its JSON form, e.g. 5 gives {"age": {"$gt": 5}}.
        return whereParametersWithOperator("$gt", field, new Gson().toJsonTree(value), path);
    }

    /**
     * @param field  The field to be tested.
     * @param value  The value to be tested.
     * @param path   The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains: {field: {$gte: value}}
     */
    public static APIParameters parametersWithValueGraterThanOrEqual(@NonNull String field, @NonNull Object value, @Nullable String path) {
        return whereParametersWithOperator("$gte", field, new Gson().toJsonTree(value), path);
    }

    /**
     * @param field  The field to be tested.
     * @param values The values to be tested.
     * @param path   The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains: {field: {$in: values}}
     */
    public static APIParameters parametersWithValueIn(@NonNull String field, @NonNull List<String> values, @Nullable String path){
        return whereParametersWithOperator("$in", field, new Gson().toJsonTree(values, List.class), path);
    }

    /**
     * @param field  The field to be tested.
     * @param value  The value to be tested.
     * @param path   The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains: {field: {$lt: value}}
     */
    public static APIParameters parametersWithValueLessThan(@NonNull String field, @NonNull Object value, @Nullable String path) {
        return whereParametersWithOperator("$lt", field, new Gson().toJsonTree(value), path);
    }

    /**
     * @param field  The field to be tested.
     * @param value  The value to be tested.
     * @param path   The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains: {field: {$lte: value}}
     */
    public static APIParameters parametersWithValueLessThanOrEqual(@NonNull String field, @NonNull Object value, @Nullable String path) {
        return whereParametersWithOperator("$lte", field, new Gson().toJsonTree(value), path);
    }

    /**
     * @param field  The field to be tested.
     * @param regex  The regex to be applied.
     * @param path   The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains: {field: {$regex: regex}}
     */
    public static APIParameters parametersWithValueMatchesRegex(@NonNull String field, @NonNull String regex, @Nullable String path) {
        // The regex is sent as a plain JSON string; flags would have to be part of that string.
        return whereParametersWithOperator("$regex", field, new Gson().toJsonTree(regex), path);
    }

    /**
     * @param whereJsonObject The where clause in the form '{field: {operator: value}}'.
     * @param path            The path to be applied.
     * @return The {@link APIParameters} where the path ("where") contains the whereJsonObject defined.
     */
    public static APIParameters parametersWithWhere(JsonObject whereJsonObject, String path) {
        if (whereJsonObject != null) {
            // Returns null for a null clause, so callers combining results have to allow for it.
            return parametersWithCustomParameters(completePathFrom("where", path), whereJsonObject);
        }
        return null;
    }

    /**
     * ("$gt", "age", 5, null) gives {"where": {"age": {"$gt": 5}}}. Merging two of these for the
     * same field keeps only the later operator, because merging goes one key deep and "age" is
     * replaced whole.
     */
    public static APIParameters whereParametersWithOperator(@NonNull String operator, @NonNull String field, @NonNull JsonElement value, @Nullable String path) {
        JsonObject firstLevel = new JsonObject();
        JsonObject secondLevel = new JsonObject();
        secondLevel.add(operator, value);
        firstLevel.add(field, secondLevel);
        return parametersWithWhere(firstLevel, path);
    }

    public static APIParameters parametersWithCustomParameters(String key, String... values) {
        // Null values inside the array are dropped by MultiMap.put. An empty array gives
        // parameters with no entries, not null.
        if (key != null && values != null) {
            final APIParameters params = new APIParameters();
            final MultiMap kv = new MultiMap();
            for (String value : values) {
                kv.put(key, value);
            }
            params.addParameters(kv);
            return params;
        }
        return null;
    }

    public static APIParameters parametersWithCustomParameters(String key, JsonObject jsonObject) {
        if (jsonObject != null) {
            final APIParameters defaultParameters = new APIParameters();
            // Adds straight into the JSON without merging, so it replaces any earlier value under
            // the same key.
            defaultParameters.jsonParameters.add(key, jsonObject);
            return defaultParameters;
        }
        return null;
    }

}
