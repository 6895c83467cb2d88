/*
 * Holds a string value taken from a JSON element.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;

public class StringPropertyInstance extends PropertyInstance {
    public StringPropertyInstance(JsonElement value) {
        // A JSON null leaves value unset, so getValue returns null.
        if (!value.isJsonNull()) {
            this.value = value.getAsString();
        }
    }

    @Override
    public String getValue() {
        return (String) value;
    }
}
