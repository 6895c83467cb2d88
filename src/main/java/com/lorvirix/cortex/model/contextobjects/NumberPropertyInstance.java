/*
 * Number property read directly from a JSON element; getValue reports 0 when no value is stored.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;

public class NumberPropertyInstance extends PropertyInstance {

    @Override
    public Number getValue() {
        return value == null ? 0 : (Number) value;
    }

    public NumberPropertyInstance(JsonElement el) {
        value = el.getAsNumber();
    }
}
