/*
 * Collects the top-level properties of a request body, builds their combined JSON object and
 * gathers the files they carry. Each added property is detached from any parent, so attachment
 * bubbling stops below the body, and the body instead asks each property for its files at call
 * time. The JSON comes from merging each property's object in turn through the CortexUtils
 * instance obtained from Koin.
 */
package com.lorvirix.cortex.api.helpers;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

public class Body {

    public Set<BaseBodyProperty> properties;

    public Body() {
        properties = new HashSet<>();
    }

    public void addProperty(@NonNull BaseBodyProperty property) {

        // HashSet.add keeps an existing equal element, so the old one is removed first to let the
        // new object take its place.
        if (this.properties.contains(property)) {
            this.properties.remove(property);
        }
        this.properties.add(property);
        property.setParentProperty(null);
    }

    public JsonObject apiRepresentation() {
        JsonObject bodyApiRep = new JsonObject();

        if (properties == null || properties.size() == 0) {
            return bodyApiRep;
        }

        for (BaseBodyProperty property : this.properties) {
            // Set iteration order is unspecified, so properties are merged in no fixed order.
            bodyApiRep = KoinJavaComponent.get(CortexUtils.class).mergeJsonObjects(bodyApiRep, property.apiRepresentation());
        }

        return bodyApiRep;
    }

    public List<FileBodyProperty> getAttachments() {
        List<FileBodyProperty> files = new LinkedList<>();
        for (BaseBodyProperty property: this.properties) {
            if (property.getAttachments() != null) {
                files.addAll(property.getAttachments());
            }
        }

        return files;
    }

    public Map<String, Object> getAttachmentsInfo() {
        List<FileBodyProperty> fileBodyProperties = this.getAttachments();

        if (fileBodyProperties == null || fileBodyProperties.size() == 0) {
            return Collections.emptyMap();
        }

        Map<String, Object> filesInfo = new HashMap<>();

        for (FileBodyProperty fileBodyProperty : fileBodyProperties) {
            Map<String, Object> facetFileData = fileBodyProperty.getFilenameDataMap();
            // Each file adds its filename-to-data entries; a filename repeated across files keeps
            // the last value put.
            filesInfo.putAll(facetFileData);
        }

        return filesInfo;
    }

    public Set<BaseBodyProperty> getProperties() {
        if (this.properties == null) { return null; }
        return Collections.unmodifiableSet(this.properties);
    }
}
