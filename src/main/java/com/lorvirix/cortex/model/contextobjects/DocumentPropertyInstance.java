/*
 * Turns a JSON object into a read-only map from key to property instance. Only keys that match a
 * sub-definition of the given definition are kept, and each one is converted through the parser.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A single document property instance.
 */
public class DocumentPropertyInstance extends PropertyInstance{

    public DocumentPropertyInstance(final PropertyDefinition propDef, final JsonElement object, final CortexParser parser) {
        // The element must be a JSON object, because Gson's getAsJsonObject throws otherwise.
        final JsonObject documentObject = object.getAsJsonObject();

        // only entries matching a sub property definition are kept.
        final Map<String,PropertyInstance> propertiesMap = new HashMap<>();

        for (Map.Entry<String, JsonElement> element : documentObject.entrySet()) {
            String entryName = element.getKey();

            // Unknown keys are dropped silently; e.g. {"a":1,"zz":2} with only "a" defined yields
            // one entry.
            PropertyDefinition child = subPropertyForDefinition(propDef, entryName);
            if (null != child) {
                propertiesMap.put(entryName, parser.instantiatePropertyInstance(child, element.getValue()));
            }
        }
        this.value = propertiesMap;
    }

    /**
     * The first sub-definition with an exactly equal name wins, and the scan is linear for each
     * key.
     */
    private PropertyDefinition subPropertyForDefinition(final PropertyDefinition baseDef, final String name) {
        for (PropertyDefinition def : baseDef.getProperties()) {
            if (def.getName().equals(name)) {

                return def;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String,PropertyInstance> getValue() {
        if (null == this.value) {
            return null;
        }

        return Collections.unmodifiableMap ((Map<String,PropertyInstance>)this.value);
    }
}
