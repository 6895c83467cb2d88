/*
 * A file-valued facet that also carries the file's child facets and its upload slots, both read
 * from the same JSON object the base Facet is built from. The constructor lets Facet parse the
 * common fields first, then reads "facets" through CortexParser and turns "uploads" into
 * FileUpload objects whose path is cut from this value's own path. Lookups treat the file as the
 * first entry of its own facet list.
 */
package com.lorvirix.cortex.model.contextobjects;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FilePropertyValue extends Facet {

    public List<Facet> facets;
    public List<FileUpload> uploads;

    /**
     * True when the file itself is Ready, otherwise when any child facet is Ready; with no child
     * facets only the file's own state counts.
     */
    public boolean hasReadyFacets() {

        if (state == FacetState.Ready) return true;

        if (facets == null || facets.size() == 0) return false;

        for (Facet f : facets) {
            if (f.getState() == FacetState.Ready) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks the file's own name first, then the child facets in list order, and returns the first
     * match or null.
     */
    public Facet getFacet(final String facetName) {
        if (name != null && name.equals(facetName)) return this;
        if (facets == null) return null;
        Iterator<Facet> facetIterator = facets.iterator();
        while (facetIterator.hasNext()) {
            Facet facet = facetIterator.next();
            if (facet.getName().equals(facetName)) return facet;
        }
        return null;
    }


    /**
     * Returns the file followed by its child facets as one list; with no child list it is a
     * one-element immutable list.
     */
    public List<Facet> getFacets() {
        if (facets == null) return Collections.singletonList((Facet) this);
        List<Facet> allFacets = new LinkedList<Facet>();
        allFacets.add(this);
        allFacets.addAll(facets);
        return allFacets;
    }


    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof FilePropertyValue)) return false;

        FilePropertyValue fp = (FilePropertyValue)o;
        // Compares ETag, name, path, mime and size only, so two values for the same file match
        // even when their facets or uploads differ.
        return this.ETag.equals(fp.ETag) &&
                this.name.equals(fp.name) &&
                this.path.equals(fp.path) &&
                this.mime.equals(fp.mime) &&
                this.size.equals(fp.size);
    }

    @Override
    public int hashCode() {
        // Hashes only the ETag, which equals also compares, so equal values share a hash.
        return ETag.hashCode();
    }

    /**
     * Read-only view, or null when no uploads were parsed.
     */
    public List<FileUpload> getUploads() {
        if (uploads == null) return null;
        return Collections.unmodifiableList(uploads);
    }

    /**
     * Matches facetName against each upload's name field and returns the first match or null.
     */
    public FileUpload getUploadForFacet(final String facetName) {

        if (uploads == null) return null;
        Iterator<FileUpload> uploadIterator = uploads.iterator();
        while (uploadIterator.hasNext()) {
            FileUpload fileUpload = uploadIterator.next();
            if (fileUpload.getName().equals(facetName)) return fileUpload;
        }
        return null;
    }

    /**
     * Same search as getUploadForFacet, but against each upload's filename.
     */
    public FileUpload getUploadForFile(final String fileName) {
        if (uploads == null) return null;
        Iterator<FileUpload> uploadIterator = uploads.iterator();
        while (uploadIterator.hasNext()) {
            FileUpload fileUpload = uploadIterator.next();
            if (fileUpload.getFileName().equals(fileName)) return fileUpload;
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when there is nothing to parse or no path to derive
     * the upload path from.
     */
    private List<FileUpload> parseFileUploads(JsonArray uploadsJson) {
        if (uploadsJson == null || uploadsJson.size() == 0) return null;
        if (getPath() == null) return null;
        List<FileUpload> uploads = new LinkedList<FileUpload>();
        // Keeps the path up to where the file name starts: path "a/b/photo.jpg" with name
        // "photo.jpg" gives "a/b/", the prefix FileUpload.refreshUpload appends "refresh" to.
        final String uploadPath = getPath().substring(0, getPath().indexOf(getName()));
        for (JsonElement el : uploadsJson) {
            JsonObject uploadJson = el.getAsJsonObject();
            if (uploadJson != null){
                uploads.add(new FileUpload(uploadJson, uploadPath));
            }
        }
        return uploads;
    }

    public FilePropertyValue(JsonObject json, @NonNull CortexParser cortexParser) {
        super(json, cortexParser);

        // A missing "facets" or "uploads" key leaves that field null, which the getters above
        // treat as absent.
        JsonArray facetJsonArray = cortexParser.parse(json, "facets", JsonArray.class);
        if (facetJsonArray != null) {
            facets = cortexParser.asList(facetJsonArray, Facet.class);
        }
        JsonArray uploadsJson = cortexParser.parse(json,"uploads", JsonArray.class);
        if (uploadsJson != null) {
            uploads = parseFileUploads(uploadsJson);
        }
    }
}
