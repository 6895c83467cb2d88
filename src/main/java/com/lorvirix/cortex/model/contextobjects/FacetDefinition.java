/*
 * Holds a facet definition filled by Gson field mapping; the @SerializedName annotations map the
 * JSON keys "_id", "default" and "private" to Id, isDefault and isPrivate.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.annotations.SerializedName;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.Collections;
import java.util.List;

public class FacetDefinition {

    @SerializedName("_id")
    public ObjectId Id;
    public String name;
    public String label;
    public String type;
    public String source;
    public Boolean allowUpload;
    public List<String> mimes;
    public Long maxFileSize;
    public Integer location;
    public Boolean required;
    @SerializedName("default")
    public Boolean isDefault;
    @SerializedName("private")
    public Boolean isPrivate;
    public Boolean passMimes;
    public Boolean cropImage;
    public Boolean maintainAspectRatio;
    public Integer maxWidth;
    public Integer maxHeight;


    public ObjectId getId() {
        return this.Id;
    }
    public String getName(){
        return name;
    }
    public String getLabel() {
        return label;
    }
    public String getType() {
        return type;
    }
    public String getSource() {
        return source;
    }

    /**
     * A missing flag reads as false, unlike getRequired and the other Boolean getters, which can
     * return null.
     */
    public Boolean getAllowUpload() {
        return (null == this.allowUpload) ? false : this.allowUpload;
    }
    /**
     * Returns a read-only view, or null when no mimes were given.
     */
    public List<String> getMimes() {
        if (null == this.mimes) {
            return null;
        }
        return Collections.unmodifiableList(this.mimes);
    }
    public Long getMaxFileSize() {
        return maxFileSize;
    }
    public Integer getLocation() {
        return location;
    }
    public Boolean getRequired() {
        return required;
    }
    public Boolean getIsDefault() {
        return isDefault;
    }
    public Boolean getIsPrivate() {
        return isPrivate;
    }
    public Boolean getPassMimes() {
        return passMimes;
    }
    public Boolean getCropImage() {
        return cropImage;
    }
    public Boolean getMaintainAspectRatio() {
        return maintainAspectRatio;
    }
    public Integer getMaxWidth() {
        return maxWidth;
    }
    public Integer getMaxHeight() {
        return maxHeight;
    }

    /**
     * Returns true when the list holds the wildcard "*" or an exactly equal entry; e.g.
     * ["image/png"] accepts "image/png" but not "image/jpeg" or "IMAGE/PNG". Unlike getMimes, this
     * requires mimes to be non-null.
     */
    public Boolean supportsMimeType(String aMime) {
        return this.mimes.contains("*") || this.mimes.contains(aMime);
    }
}
