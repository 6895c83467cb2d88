/*
 * Holds a Reference built from a JSON object; the element must be an object, or getAsJsonObject
 * throws.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;
import com.lorvirix.cortex.model.primitives.Reference;

public class ReferencePropertyInstance extends PropertyInstance {
    public ReferencePropertyInstance(JsonElement value) {
        this.value = new Reference(value.getAsJsonObject());
    }

    @Override
    public Reference getValue() {
        return (Reference) value;
    }
}
