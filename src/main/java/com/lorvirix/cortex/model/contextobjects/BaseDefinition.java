/*
 * Builds an object schema from a JSON definition. Scalar attributes are read through the parser.
 * The "properties" (or "documents") array is split into custom and base property lists, and each
 * entry of "types" yields a per-subtype property list. propertyWithName searches those lists
 * together, so they must be filled before any lookup; the constructor does this by running
 * configureProperties before the subtype step. Equality and hashing use only the name.
 */
package com.lorvirix.cortex.model.contextobjects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.ACLObject;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** @noinspection unused*/
public class BaseDefinition {

    public ObjectId id;
    public String object;
    public String name;
    public String label;
    public String pluralName;
    public ObjectId lookup;
    public String description;
    public List<ACLObject> defaultAcl;
    public List<ACLObject> createAcl;
    public List<ACLObject> shareAcl;
    public Boolean allowTransfers;
    public Boolean hasETag;
    public JsonArray shareChain;
    public Boolean allowConnections;
    public JsonObject connectionOptions;
    public Boolean isExtensible;
    public Boolean isExtended;
    public Boolean isCustom;

    /**
     * Filled by configureProperties: names starting with "c_" go to customProperties and all
     * others go here.
     */
    public List<PropertyDefinition> baseProperties;
    public List<PropertyDefinition> customProperties;
    /**
     * Maps a subtype name to that subtype's properties; each subtype configuration replaces it as
     * a whole.
     */
    public Map<String, List<PropertyDefinition>> subClassesProperties;

    /**
     * Leaves every field null; propertyWithName needs customProperties and baseProperties, which
     * configureProperties sets.
     */
    public BaseDefinition() {}

    /**
     * The JSON keys "_id", "extensible", "extended" and "custom" differ from the names of the
     * fields they fill, and the three ACL arrays are turned into ACLObject lists.
     */
    public BaseDefinition(final JsonObject baseDef, final CortexParser parser) {

        this.id = parser.parse(baseDef, "_id", ObjectId.class);
        this.object = parser.parse(baseDef, "object", String.class);
        this.name = parser.parse(baseDef, "name", String.class);
        this.label = parser.parse(baseDef, "label", String.class);
        this.pluralName = parser.parse(baseDef,"pluralName", String.class);
        this.lookup = parser.parse(baseDef,"lookup", ObjectId.class);
        this.description = parser.parse(baseDef,"description", String.class);
        this.defaultAcl = ACLObject.aclObjectsWithAttributes(parser.parse(baseDef,"defaultAcl", JsonArray.class));
        this.createAcl = ACLObject.aclObjectsWithAttributes(parser.parse(baseDef,"createAcl", JsonArray.class));
        this.shareAcl = ACLObject.aclObjectsWithAttributes(parser.parse(baseDef,"shareAcl", JsonArray.class));
        this.allowTransfers = parser.parse(baseDef,"allowTransfers", Boolean.class);
        this.hasETag = parser.parse(baseDef,"hasETag", Boolean.class);
        this.shareChain = parser.parse(baseDef,"shareChain", JsonArray.class);
        this.allowConnections = parser.parse(baseDef,"allowConnections", Boolean.class);
        this.connectionOptions = parser.parse(baseDef,"connectionOptions", JsonObject.class);
        this.isExtensible = parser.parse(baseDef,"extensible", Boolean.class);
        this.isExtended = parser.parse(baseDef,"extended", Boolean.class);
        this.isCustom = parser.parse(baseDef,"custom", Boolean.class);

        // Property lists are configured before the subtypes, so both lists exist even when there
        // is no "types" array.
        configureProperties(baseDef, parser);

        // subtype properties come from the "types" array.
        JsonArray types = parser.parse(baseDef,"types", JsonArray.class);
        if (null != types) {
            configureSubClassPropertiesWithInformation(types,parser);
        }
    }
    /**
     * Can be called again: existing lists are kept and new definitions are appended, so a second
     * call with the same JSON adds duplicates.
     */
    public void configureProperties(final JsonObject baseDef, final CortexParser parser) {

        JsonArray properties = parser.parse(baseDef,"properties", JsonArray.class);

        // The "documents" array is used only when no "properties" array was parsed.
        if (null == properties) {
            properties = parser.parse(baseDef,"documents", JsonArray.class);
        }

        if (null == this.baseProperties) {
            this.baseProperties = new LinkedList<>();
        }

        if (null == this.customProperties) {
            this.customProperties = new LinkedList<>();
        }

        // The lists are created before this return, so a definition without properties still ends
        // with two empty lists rather than nulls.
        if (null == properties) {
            return;
        }

        for (JsonElement prop : properties) {

            final JsonObject obj = prop.getAsJsonObject();
            String propName = obj.get("name").getAsString();
            // Example: "c_score" goes to customProperties and "created" to baseProperties; the
            // prefix check is case-sensitive.
            Boolean isCustomProperty = ((null != propName) && propName.startsWith("c_"));
            // Each definition receives this definition's name followed by "|" as its first
            // argument.
            PropertyDefinition currentPropertyDef = new PropertyDefinition(this.name + "|",obj, parser);

            if (isCustomProperty) {
                this.customProperties.add(currentPropertyDef);
            } else {
                this.baseProperties.add(currentPropertyDef);
            }
        }
    }

    /**
     * Builds a fresh map and assigns it at the end, discarding any previous subtype map.
     */
    private void configureSubClassPropertiesWithInformation(final JsonArray types, final CortexParser parser) {

        final Map<String,List<PropertyDefinition>> subTypePropMap = new HashMap<>();

        for (JsonElement elem : types) {
            JsonObject subTypeDef = elem.getAsJsonObject();
            if (null != subTypeDef) {
                String subTypeName = parser.parse(subTypeDef,"name", String.class);
                JsonArray subTypeProperties = parser.parse(subTypeDef,"properties", JsonArray.class);
                // A subtype with no "properties" array gets no map entry, so lookups for it use
                // only the custom and base lists.
                if (null != subTypeProperties) {
                    List<PropertyDefinition> propArray = new LinkedList<>();

                    for (JsonElement element : subTypeProperties) {
                        JsonObject elemObj = element.getAsJsonObject();
                        if (null != elemObj) {

                            PropertyDefinition currentPropertyDef = new PropertyDefinition(this.name + "|", elemObj, parser);
                            // Each subtype property gets a back-link to this definition through
                            // setBaseDefinition.
                            currentPropertyDef.setBaseDefinition(this); // link up.
                            propArray.add(currentPropertyDef);

                        }
                    }
                    // If two types share a name, the later one's list replaces the earlier one in
                    // the map.
                    subTypePropMap.put(subTypeName, propArray);
                }
            }
        }
        this.subClassesProperties = subTypePropMap;
    }

    /**
     * True exactly when propertyWithName finds a match for the same arguments.
     */
    public boolean hasProperty(@NonNull String name, @Nullable final String subTypeName) {
        return (null != propertyWithName(name, subTypeName));
    }

    /**
     * Searches custom properties first, then base, then the given subtype's list, and returns the
     * first name match; e.g. if both the custom list and the subtype define "x", the custom one is
     * returned. An unknown or null subtype name just skips the subtype list.
     */
    public PropertyDefinition propertyWithName(final String name, @Nullable final String subTypeName) {

        // A new list is built on every call, so the search is linear in the total number of
        // properties.
        final List<PropertyDefinition> list = new LinkedList<>();
        list.addAll(this.customProperties);
        list.addAll(this.baseProperties);

        // check the subclass properties of the given subtype as well.
        if (null != subTypeName) {
            if (null != subClassesProperties) {
                List<PropertyDefinition> subClassPropertiesList = subClassesProperties.get(subTypeName);
                if ((null != subClassPropertiesList) && (subClassPropertiesList.size() > 0)) {
                    list.addAll(subClassPropertiesList);
                }
            }
        }

        for (PropertyDefinition def : list) {
            if (def.getName().equals(name)) {
                return def;
            }
        }
        return null;
    }

    public ObjectId getId() {
        return id;
    }
    public String getObject() {
        return object;
    }
    public String getName() {
        return name;
    }
    public String getLabel() {
        return label;
    }
    public String getPluralName() { return pluralName; }
    public ObjectId getLookup() {
        return lookup;
    }
    public String getDescription() {
        return description;
    }
    /**
     * The ACL and property-list getters return read-only views, or null when the field was never
     * set.
     */
    public List<ACLObject> getDefaultAcl() {
        if (null == defaultAcl) {
            return null;
        }
        return Collections.unmodifiableList(defaultAcl);
    }
    public List<ACLObject> getCreateAcl() {
        if (null == createAcl) {
            return null;
        }
        return Collections.unmodifiableList(createAcl);
    }
    public List<ACLObject> getShareAcl() {
        if (null == shareAcl) {
            return null;
        }
        return Collections.unmodifiableList(shareAcl);
    }
    public Boolean getAllowTransfers() {
        return allowTransfers;
    }
    public Boolean getHasETag() {
        return hasETag;
    }
    public JsonArray getShareChain() {
        return shareChain;
    }
    public Boolean getAllowConnections() {
        return allowConnections;
    }
    public JsonObject getConnectionOptions() {
        return connectionOptions;
    }
    public Boolean getIsExtensible() {
        return isExtensible;
    }
    public Boolean getIsExtended() {
        return isExtended;
    }
    public Boolean getIsCustom() {
        return isCustom;
    }

    public List<PropertyDefinition> getBaseProperties() {
        if (null == baseProperties) {
            return null;
        }

        return Collections.unmodifiableList(baseProperties);
    }
    public List<PropertyDefinition> getCustomProperties() {
        if (null == customProperties) {
            return null;
        }

        return Collections.unmodifiableList(customProperties);
    }

    public Map<String,List<PropertyDefinition>> getSubClassesProperties() {
        if (null == subClassesProperties) {
            return null;
        }
        return Collections.unmodifiableMap(subClassesProperties);
    }

    /**
     * returns the plural name, if not present will just return the name.
     * @return the plural name, or the name if there is none.
     */
    public String pluralNameForAPICalls() {

        String retVal = this.pluralName;
        if (null == retVal) {
            retVal = this.name;
        }
        return retVal;
    }

    /**
     * two base descriptions are equal if their names are the same.
     * @param obj incoming object to check against
     * @return true, if both name properties are the same, else false.
     */
    @Override
    public boolean equals(Object obj) {

        // Only the name is compared, so two definitions that differ in every other field are
        // equal; this definition's name must be non-null or the comparison throws.
        if (null == obj) {
            return false;
        }

        if (!(obj instanceof BaseDefinition)) {
            return false;
        }

        BaseDefinition newBase = (BaseDefinition)obj;
        return this.name.equals(newBase.name);
    }

    /**
     * the hash code is based on the name property.
     * @return the hash code of the name.
     */
    @Override
    public int hashCode() {
        // Hashes only the name to stay consistent with equals, so definitions used as HashMap or
        // HashSet keys group by name.
        return this.name.hashCode();
    }
}
