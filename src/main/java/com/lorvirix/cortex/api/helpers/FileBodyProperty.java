/*
 * Tracks the uploaded files of one file-typed property, one per facet, and renders the
 * facet-to-filename mapping as JSON. An upload is checked against the property's facet definitions
 * and given a generated filename not yet used by this property. It is then recorded in two maps:
 * one from facet name to filename and data, one from filename to data for sending the files. After
 * each upload the object reports itself as its own attachment and bubbles that up to its
 * ancestors. Equality includes the uploaded files, while the hash uses only the definition.
 */
package com.lorvirix.cortex.api.helpers;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.contextobjects.CortexUtils;
import com.lorvirix.cortex.model.contextobjects.FacetDefinition;
import com.lorvirix.cortex.model.contextobjects.PropertyDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class FileBodyProperty extends BodyProperty {


    public Map<String, Map<String, Object>> facetFileDataMap;
    public Map<String, Object> filenameDataMap;

    public FileBodyProperty(@NonNull PropertyDefinition propertyDefinition) {
        super(propertyDefinition);
        this.facetFileDataMap = new HashMap<>();
        this.filenameDataMap = new HashMap<>();
    }

    public String addFacetAttachment(@NonNull String facetName, @NonNull String mime, @NonNull Object fileData, @NonNull CortexUtils cortexUtils) throws IllegalArgumentException {
        FacetDefinition facetDefinition = null;

        // Facet names are compared exactly and the first match is used.
        for (FacetDefinition facetDef : this.propertyDefinition.getFacetDefinitions()) {
            if (facetDef.getName().equals(facetName)) {
                facetDefinition = facetDef;
                break;
            }
        }

        // Checks run in order (unknown facet, uploads not allowed, unsupported mime type) and each
        // throws IllegalArgumentException before any state changes.
        if (facetDefinition == null) {
            throw new IllegalArgumentException("The facet (" + facetName + ") doesn't exist for this property (" + this.propertyDefinition.getName() + ").");
        }

        if (!facetDefinition.getAllowUpload()) {
            throw new IllegalArgumentException("The facet (" + facetName + ") doesn't allow uploads (allowUpload: false).");
        }
        if (!facetDefinition.supportsMimeType(mime)) {
            throw new IllegalArgumentException("The facet (" + facetName + ") doesn't support the provided mime type (" + mime + "). " +
                    "Supported mime types are: " + facetDefinition.getMimes().toString() );
        }

        // Filenames already used by this property are passed so the generator can retry on a
        // clash.
        String filename = this.generateFilename(facetName, mime, this.filenameDataMap.keySet(), cortexUtils);

        // The per-facet record keeps the filename under "file" and the caller's data under "data";
        // apiRepresentation reads only "file".
        Map<String, Object> filenameData = new HashMap<>();
        filenameData.put("file", filename);
        filenameData.put("data", fileData);

        // Only the old filename entry has to go here; the facet's own record is overwritten by the
        // put below.
        if (this.facetFileDataMap.containsKey(facetName)) {
            //only one file is kept per facet, so the previous one is replaced.

            //NOTE: We actually have to find the filenameDataMap key recorded for this facet.
            String existingFile = null;
            Iterator<Map.Entry<String, Object>> iterator = this.filenameDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                // The facet's earlier file is the filename recorded for it in facetFileDataMap.
                if (entry.getKey().equals(this.facetFileDataMap.get(facetName).get("file"))) {
                    existingFile = entry.getKey();
                    break;
                }
            }

            if (existingFile != null) {
                this.filenameDataMap.remove(existingFile);
            }
        }

        // Example: a second upload to facet thumb removes thumb's old filename from
        // filenameDataMap, then stores the new filename here and points thumb at it, so each map
        // still holds one entry for thumb.
        this.filenameDataMap.put(filename, fileData);
        this.facetFileDataMap.put(facetName, filenameData);
        // getAttachments returns this object, so the call adds it to its own attachment set and
        // sends it to any parent.
        this.bubbleUpAttachments(this.getAttachments());

        return filename;
    }

    private String generateFilename(String facetName, String mime, Set<String> usedFiles, CortexUtils cortexUtils) {
        // The extension comes from CortexUtils for the mime type and is appended after the joined
        // parts.
        String extension = "." + cortexUtils.fileExtensionForMime(mime);

        List<String> filenameParts = new ArrayList<>();

        //Adds full property path to the final name (without indexes)
        String fileParentName = this.propertyDefinition.getPathToProperty(false);
        if (fileParentName != null) {
            // Every | in the path becomes _ so the path can sit inside a filename.
            fileParentName = fileParentName.replace("|", "_");
            filenameParts.add(fileParentName);
        }

        // The parts are property path, property name, a random UUID and facet name, in that order,
        // passed to createPath with _ as separator. For path a|b, name photo and facet thumb, the
        // parts are a_b, photo, <uuid>, thumb.
        String uniqueIdentifier = UUID.randomUUID().toString();
        filenameParts.add(this.propertyDefinition.getName());
        filenameParts.add(uniqueIdentifier);
        filenameParts.add(facetName);

        String filename = cortexUtils.createPath(filenameParts, "_", false) + extension;

        if (usedFiles != null && usedFiles.contains(filename)) {
            // A clash with a name this property already uses triggers a fresh UUID through the
            // recursive call.
            filename = this.generateFilename(facetName, mime, usedFiles, cortexUtils);  // recursive function to avoid dupes
        }

        return filename;
    }

    @Override
    public JsonObject apiRepresentation() {
        JsonObject representation = new JsonObject();

        if (this.facetFileDataMap == null || this.facetFileDataMap.size() == 0) {
            return representation;
        }

        JsonObject fileMap = new JsonObject();
        // Example: facets thumb and full give {name: {thumb: file1, full: file2}}; the file data
        // itself does not appear in the JSON.
        for (Map.Entry<String, Map<String, Object>> entry: this.facetFileDataMap.entrySet()) {
            Map<String, Object> fileData = entry.getValue();
            fileMap.addProperty(entry.getKey(), (String)fileData.get("file"));
        }

        representation.add(this.propertyDefinition.getName(), fileMap);

        return representation;
    }

    @Override
    public Set<FileBodyProperty> getAttachments() {
        // A file property is its own single attachment, whatever files it holds.
        return Collections.unmodifiableSet(Collections.singleton(this));
    }

    public Map<String, Map<String, Object>> getFacetFileDataMap() {
        if (this.facetFileDataMap == null || this.facetFileDataMap.size() == 0) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(this.facetFileDataMap);
    }

    public Map<String, Object> getFilenameDataMap() {
        if (this.filenameDataMap == null || this.filenameDataMap.size() == 0) {
            return Collections.emptyMap();
        }
        return Collections.unmodifiableMap(this.filenameDataMap);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof FileBodyProperty)) {
            return false;
        }
        FileBodyProperty otherFileBodyProperty = (FileBodyProperty) other;

        if (!this.propertyDefinition.equals(otherFileBodyProperty.propertyDefinition)) {
            return false;
        }

        // Two objects for the same definition differ once their uploaded files differ.
        if (!this.filenameDataMap.equals(otherFileBodyProperty.filenameDataMap)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.propertyDefinition.hashCode();

        // Only the definition is used: filenameDataMap changes while this object sits in hash sets,
        // and objects that are equal always share a definition.

        return hash;
    }
}
