/*
 * Holds a nested document property: children are kept in insertion order and rendered together as
 * one JSON object under this property's name. A child is linked to this property as parent only
 * after its attachments have been pushed up through this property and its ancestors.
 */
package com.lorvirix.cortex.api.helpers;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;
import com.lorvirix.cortex.model.contextobjects.PropertyDefinition;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class DocumentBodyProperty extends BodyProperty {

    public List<BaseBodyProperty> subProperties;

    public DocumentBodyProperty(@NonNull PropertyDefinition propertyDefinition) {
        super(propertyDefinition);
        this.subProperties = new LinkedList<>();
    }

    public void addProperty(@NonNull BaseBodyProperty property) {
        this.subProperties.add(property);
        this.bubbleUpAttachments(property.getAttachments());

        property.setParentProperty(this);
    }

    @Override
    public JsonObject apiRepresentation() {
        JsonObject representation = new JsonObject();

        // An empty document yields {} rather than an object holding an empty entry under its name.
        if (this.subProperties == null || this.subProperties.size() == 0) {
            return representation;
        }

        JsonObject subPropertiesJson = new JsonObject();

        for (BaseBodyProperty subProperty : this.subProperties) {
            // Child objects are folded one by one, in list order, into the accumulated object
            // through the Koin-supplied CortexUtils, and the result is placed under this
            // property's name.
            subPropertiesJson = KoinJavaComponent.get(CortexUtils.class).mergeJsonObjects(subPropertiesJson, subProperty.apiRepresentation());
        }

        representation.add(this.propertyDefinition.getName(), subPropertiesJson);
        return representation;
    }

    public List<BaseBodyProperty> getSubProperties() {
        if (this.subProperties == null) {
            return Collections.emptyList();
        }

        return Collections.unmodifiableList(this.subProperties);
    }
}
