/*
 * Base for properties tied to a schema definition: it keeps the definition and a set of file
 * attachments found in or below it. Attachments bubble upward: a property adds them to its own set
 * and then passes its whole set to its parent, so each ancestor ends up with the files of its
 * subtree. Two such properties are equal when their definitions give the same schema path, so a
 * hash set keeps one entry per path.
 */
package com.lorvirix.cortex.api.helpers;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.PropertyDefinition;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public abstract class BodyProperty extends BaseBodyProperty {

    public PropertyDefinition propertyDefinition;
    public Set<FileBodyProperty> fileBodyProperties;

    public BodyProperty(@NonNull PropertyDefinition propertyDefinition) {
        this.propertyDefinition = propertyDefinition;
        this.fileBodyProperties =  new HashSet<>();
    }

    private void addAttachment(FileBodyProperty fileBodyProperty) {
        // Removing first lets the incoming object replace an equal one already held, since
        // HashSet.add leaves the existing element in place.
        if (this.fileBodyProperties.contains(fileBodyProperty)) {
            this.fileBodyProperties.remove(fileBodyProperty);
        }
        this.fileBodyProperties.add(fileBodyProperty);
    }

    private void addAttachments(Set<FileBodyProperty> fileBodyProperties) {
        for (FileBodyProperty fileBodyProperty : fileBodyProperties) {
            this.addAttachment(fileBodyProperty);
        }
    }

    public void bubbleUpAttachments(Set<FileBodyProperty> fileBodyProperties) {
        // Properties without attachments report null, which ends the walk here.
        if (fileBodyProperties == null) { return; }

        this.addAttachments(fileBodyProperties);

        WeakReference<BodyProperty> parentProperty = this.parentProperty;
        if (parentProperty != null) {
            // The parent receives this whole set, not only the new files, so files already known
            // here are sent again and replace their equal entries.
            parentProperty.get().bubbleUpAttachments(this.fileBodyProperties);
        }
    }


    @Override
    public Set<FileBodyProperty> getAttachments() {
        if (this.fileBodyProperties == null) { return null; }

        return Collections.unmodifiableSet(this.fileBodyProperties);
    }

    public PropertyDefinition getPropertyDefinition() {
        return this.propertyDefinition;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof BodyProperty)) {
            return false;
        }
        BodyProperty otherBodyProperty = (BodyProperty) other;

        // They are the same if they represent the same schema path
        String schemaPath = this.propertyDefinition.getPathToProperty(true);
        String otherSchemaPath = otherBodyProperty.propertyDefinition.getPathToProperty(true);

        return schemaPath.equals(otherSchemaPath);
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing the same path string.
        String schemaPath = this.propertyDefinition.getPathToProperty(true);
        return schemaPath.hashCode();
    }

}
