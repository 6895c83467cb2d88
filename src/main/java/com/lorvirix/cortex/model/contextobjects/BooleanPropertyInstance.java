/*
 * Stores the element's value through Gson's getAsBoolean, so the element must be convertible to a
 * boolean.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;

/**
 * The type Boolean property instance.
 */
public class BooleanPropertyInstance extends PropertyInstance{

    public BooleanPropertyInstance(final JsonElement element) {
        this.value = element.getAsBoolean();
    }

    @Override
    public Boolean getValue() {
        return (Boolean)this.value;
    }
}
