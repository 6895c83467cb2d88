/*
 * Gson deserializer that turns each JSON element it receives into a Notification. It relies on the
 * CortexParser passed at construction, and every Notification it builds shares that same parser.
 */
package com.lorvirix.cortex.notifications;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.lorvirix.cortex.model.contextobjects.CortexParser;

import java.lang.reflect.Type;

public class NotificationDeserializer implements JsonDeserializer<Notification> {

    public final @NonNull
    CortexParser cortexParser;

    public NotificationDeserializer(@NonNull CortexParser cortexParser) {
        this.cortexParser = cortexParser;
    }

    @Override
    public Notification deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // Gson's getAsJsonObject throws IllegalStateException when the element is not a JSON
        // object, so arrays and primitives never reach the constructor.
        final JsonObject jsonObject = json.getAsJsonObject();
        return new Notification(jsonObject, cortexParser);
    }
}
