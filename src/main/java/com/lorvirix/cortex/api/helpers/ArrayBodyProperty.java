/*
 * Holds the values of one array-typed property as a list of child body properties and renders them
 * as a JSON array under the property's name. Adding a child makes this object its parent and
 * pushes the child's file attachments up through this property and its ancestors.
 */
package com.lorvirix.cortex.api.helpers;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.PropertyDefinition;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ArrayBodyProperty extends BodyProperty {

    public List<BaseBodyProperty> elements;

    public ArrayBodyProperty(@NonNull PropertyDefinition propertyDefinition) {
        super(propertyDefinition);

        this.elements = new LinkedList<>();

        if (!propertyDefinition.isArray()) {
            throw new IllegalArgumentException("ArrayBodyProperty should be used for array of properties.");
        }
    }

    public void addProperty(@NonNull BaseBodyProperty property) {
        this.elements.add(property);
        // Attachments are bubbled before the parent link is set, so this call reaches this
        // property and its ancestors but not the child itself.
        this.bubbleUpAttachments(property.getAttachments());

        property.setParentProperty(this);
    }

    @Override
    public JsonObject apiRepresentation() {
        JsonObject representation = new JsonObject();

        if (this.elements == null|| this.elements.size() == 0) {
            return representation;
        }

        JsonArray elementsArray = new JsonArray();
        for(BaseBodyProperty bodyProperty: this.elements) {
            // Each element renders as an object keyed by its own definition's name, and only the
            // value under the array's name is taken, so an element with a different name adds a
            // JSON null.
            elementsArray.add(bodyProperty.apiRepresentation().get(this.propertyDefinition.getName()));
        }

        representation.add(this.propertyDefinition.getName(), elementsArray);

        return representation;
    }

    public List<BaseBodyProperty> getElements() {
        if (this.elements == null) { return null; }
        return Collections.unmodifiableList(this.elements);
    }
}
