/*
 * Wraps a file property: the constructor builds a FilePropertyValue from JSON, and getValue casts
 * the inherited value back to that type.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;

public class FilePropertyInstance extends PropertyInstance {

    @Override
    public FilePropertyValue getValue() {
        return (FilePropertyValue)value;
    }

    public FilePropertyInstance(JsonElement el, CortexParser parser){
        value = new FilePropertyValue(el.getAsJsonObject(), parser);
    }
}
