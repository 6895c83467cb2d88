/*
 * Holds one value of a property together with its definition and id, and turns it into plain maps
 * and lists for serialisation. apiRepresentation always yields a single-entry map keyed by the
 * definition's name; array and document instances get there by recursing into their children.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class PropertyInstance {
    public PropertyDefinition definition;
    public ObjectId Id;
    protected Object value;

    public Map<String, Object> apiRepresentation() {
        Map<String, Object> rep = new HashMap<>();
        if (this instanceof ArrayPropertyInstance) {
            List values = new LinkedList();
            ArrayPropertyInstance array = (ArrayPropertyInstance) this;
            for (PropertyInstance instance : array.getValue()) {
                Map<String, Object> instanceRep = instance.apiRepresentation();
                // Each element's map is keyed by that element's own definition name, so this
                // lookup pulls out just the bare value for the list.
                values.add(instanceRep.get(instance.getDefinition().getName()));
            }
            rep.put(definition.getName(), values);
        } else if (this instanceof DocumentPropertyInstance) {
            Map<String, Object> doc = new HashMap<>();
            DocumentPropertyInstance docInstance = (DocumentPropertyInstance) this;
            Map<String, PropertyInstance> values = docInstance.getValue();
            for (Map.Entry<String, PropertyInstance> entry : values.entrySet()) {
                PropertyInstance value = entry.getValue();
                // Child maps are merged into one, so two children with the same name leave only
                // the later one.
                doc.putAll(value.apiRepresentation());
            }
            rep.put(definition.getName(), doc);
        } else if (this instanceof FilePropertyInstance) {
            FilePropertyValue fileValue = (FilePropertyValue) value;
            rep.put(definition.getName(), fileValue.apiRepresentation());
        } else {
            // Every other kind stores the string form of its value, so a number becomes its
            // toString text.
            rep.put(definition.getName(), value.toString());
        }

        return rep;
    }

    public PropertyDefinition getDefinition() {
        return definition;
    }

    public ObjectId getId() {
        return Id;
    }

    public Object getValue() {
        return value;
    }
}
