/*
 * Turns a JSON array into a read-only list of property instances, with one parser call per
 * element. Primitives and elements under non-Document definitions use the array's own definition.
 * JSON objects under a Document definition are matched to a sub-definition by their "name" field.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.lorvirix.cortex.model.PropertyType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The type Array property instance.
 */
public class ArrayPropertyInstance extends PropertyInstance{

    public ArrayPropertyInstance(final PropertyDefinition propDef, final JsonArray jsonArray, final CortexParser parser) {

        final List<PropertyInstance> listProperties = new LinkedList<>();

        for (JsonElement element : jsonArray) {

            if (element instanceof JsonPrimitive) {

                listProperties.add(parser.instantiatePropertyInstance(propDef, element));

            } else {

                if (propDef.getType() == PropertyType.Document) {
                    String name = parser.parse(element.getAsJsonObject(), "name", String.class);
                    // An object whose name matches no sub-definition is dropped, so the list can
                    // be shorter than the array; e.g. names "a" and "x" with only "a" defined give
                    // one entry.
                    if (null != name) {
                        PropertyDefinition docDef = subPropertyForDefinition(propDef, name);
                        if (null != docDef) {
                            listProperties.add(parser.instantiatePropertyInstance(docDef, element));
                        }
                    } else {

                        // An object without a name falls back to the array's own definition.
                        listProperties.add(parser.instantiatePropertyInstance(propDef, element));
                    }
                } else {
                    listProperties.add(parser.instantiatePropertyInstance(propDef, element));
                }
            }
        }

        this.value = listProperties;
    }

    /**
     * Linear scan in which the first sub-definition with an equal name wins.
     */
    private PropertyDefinition subPropertyForDefinition(final PropertyDefinition propDef, final String name) {
        for (PropertyDefinition def : propDef.getProperties()) {
            if (def.getName().equals(name)) {

                return def;
            }
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<PropertyInstance> getValue() {
        if (null == value) {
            return null;
        }
        return Collections.unmodifiableList((List) this.value);
    }
}
