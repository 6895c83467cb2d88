/*
 * Holds one upload slot of a file property: where and how to send the file, the form fields to
 * include, its state and size limit, and the owning property's path used to refresh it.
 * updateUpload fills the fields from JSON, using the CortexParser taken from the Koin container.
 * It runs both at construction and again when refreshUpload gets a fresh copy from the server.
 * serialize writes the same keys back out. refreshUpload reports success through its
 * BooleanCallback only when the response data holds exactly one object.
 */
package com.lorvirix.cortex.model.contextobjects;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.lorvirix.cortex.api.CortexClient;
import com.lorvirix.cortex.callbacks.BooleanCallback;
import com.lorvirix.cortex.callbacks.ObjectFaultCallback;
import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.FileState;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import static org.koin.java.KoinJavaComponent.get;

@SuppressWarnings("Duplicates")
public class FileUpload implements Serializable {

    @SerializedName("name")
    public String name;

    @SerializedName("uploadUrl")
    public String uploadUrl;

    @SerializedName("filename")
    public String fileName;

    @SerializedName("uploadKey")
    public String uploadKey;

    @SerializedName("uploadMethod")
    public String uploadMethod;

    /**
     * Each entry is one form field held as a string map; mimeType looks for "key" and "value"
     * entries in them.
     */
    @SerializedName("fields")
    public List<Map<String, String>> fields;

    @SerializedName("state")
    public FileState state;

    @SerializedName("maxFileSize")
    public Long maxFileSize;

    /**
     * The owning file property's path, cut off where the file name began; refreshUpload appends
     * "refresh" to it and gives up when it is null or empty.
     */
    public String filePropertyPath;

    /**
     * Takes the upload path from the JSON's own "path" key, unlike FilePropertyValue, which
     * derives it from the owning file's path.
     */
    public static FileUpload deserializedFileUpload(@NonNull JsonObject source) {
        CortexParser cortexParser = get(CortexParser.class);
        final String pathStr = cortexParser.parse(source, "path", String.class);
        return new FileUpload(source, pathStr);
    }

    public FileUpload(JsonObject json, String filePropertyPath) {
        this.filePropertyPath = filePropertyPath;
        updateUpload(json);
    }

    /**
     * Reassigns each scalar field from the parser's result. fields is replaced only when the JSON
     * has a non-empty "fields" array, so a refresh without one keeps the previous list.
     */
    private void updateUpload(JsonObject json) {

        CortexParser cortexParser = get(CortexParser.class);
        name = cortexParser.parse(json, "name", String.class);
        uploadUrl = cortexParser.parse(json, "uploadUrl", String.class);
        fileName = cortexParser.parse(json, "filename", String.class);
        uploadKey = cortexParser.parse(json, "uploadKey", String.class);
        uploadMethod = cortexParser.parse(json, "uploadMethod", String.class);
        state = cortexParser.parse(json, "state", FileState.class);
        maxFileSize = cortexParser.parse(json, "maxFileSize", Long.class);


        JsonArray fields = json.getAsJsonArray("fields");

        if (fields != null && fields.size() != 0) {
            List<Map<String, String>> upFields = new LinkedList<Map<String, String>>();
            for (JsonElement el : fields) {
                JsonObject fieldsJson = el.getAsJsonObject();
                if (fieldsJson != null) {
                    Map<String, String> fieldsMap = new HashMap<String, String>();
                    for (Map.Entry<String, JsonElement> entry : fieldsJson.entrySet()) {
                        // getAsString turns numeric and boolean values into their text form.
                        fieldsMap.put(entry.getKey(), entry.getValue().getAsString());
                    }
                    upFields.add(fieldsMap);
                }
            }
            this.fields = upFields;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof FileUpload)) return false;

        FileUpload fp = (FileUpload)o;

        // Equality and hash depend only on the fields list, so two uploads with the same form
        // fields compare equal whatever their name, URL or state.
        return this.fields == null ? fp.fields == null : this.fields.equals(fp.fields);
    }

    @Override
    public int hashCode() {
        return fields == null ? 0 : fields.hashCode();
    }

    public JsonObject serialize() {
        JsonObject json = new JsonObject();

        json.addProperty("name", name);
        json.addProperty("uploadUrl", uploadUrl);
        json.addProperty("filename", fileName);
        json.addProperty("uploadKey", uploadKey);
        json.addProperty("uploadMethod", uploadMethod);
        // State is written as its numeric value, not its enum name.
        json.addProperty("state", state.getNumVal());
        json.addProperty("maxFileSize", maxFileSize);

        JsonArray upFieldsArray = new JsonArray();
        for (Map<String, String> fieldObject : fields) {
            JsonObject fieldObjectJson = new JsonObject();
            for (Map.Entry<String, String> fieldProperty : fieldObject.entrySet()) {
                fieldObjectJson.addProperty(fieldProperty.getKey(), fieldProperty.getValue());
            }
            upFieldsArray.add(fieldObjectJson);
        }

        json.add("fields", upFieldsArray);

        return json;
    }

    /**
     * With no property path the callback gets false at once; otherwise the result arrives through
     * the CortexClient response callback.
     */
    public void refreshUpload(@NonNull final BooleanCallback callback) {
        if (filePropertyPath == null || filePropertyPath.length() == 0) {
            callback.call(false);
            return;
        }

        // For example, a path of "a/b/" gives "a/b/refresh".
        String refreshPath = filePropertyPath + "refresh";
        JsonArray parameters = new JsonArray();
        // The upload name is parsed as JSON by the JsonParser from Koin and sent as the only
        // element of the parameter array.
        parameters.add(get(JsonParser.class).parse(getName()));

        get(CortexClient.class).put(refreshPath, null, parameters, new ObjectFaultCallback<Response>() {
            @Override
            public void call(Response object, Fault fault) {
                // A fault reports false and leaves every field unchanged.
                if (fault != null) {
                    callback.call(false);
                } else {

                    CortexParser parser = get(CortexParser.class);
                    JsonObject document = parser.parseOkHttpResponse(object);
                    JsonArray resultArray = null;
                    if (document != null) {
                        resultArray = document.get("data").getAsJsonArray();
                    }
                    JsonObject update = null;
                    // Any element count other than one, including zero, counts as failure and
                    // leaves the upload unchanged.
                    if (resultArray != null && resultArray.size() == 1) {
                        update = resultArray.get(0).getAsJsonObject();
                    }

                    if (update != null) {
                        // Fields are updated before the callback fires, so on true the getters
                        // already return the refreshed values.
                        updateUpload(update);
                        callback.call(true);
                    } else {
                        callback.call(false);
                    }
                }
            }
        });
    }

    /**
     * Read-only view, or null when no fields were parsed.
     */
    public List<Map<String, String>> getFields() {
        if (fields == null) return null;
        return Collections.unmodifiableList(fields);
    }

    public String getFileName() {
        return fileName;
    }

    public Long getMaxFileSize() {
        return maxFileSize;
    }

    public String getName() {
        return name;
    }

    public FileState getState() {
        return state;
    }

    public String getUploadKey() {
        return uploadKey;
    }

    public String getUploadMethod() {
        return uploadMethod;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    /**
     * Returns the "value" of the first field whose "key" is content-type in any letter case, or
     * null when none matches.
     */
    public String mimeType() {
        for (Map<String, String> entry : fields) {
            if (entry.get("key").toLowerCase().equalsIgnoreCase("content-type")) return entry.get("value");
        }
        return null;
    }
}
