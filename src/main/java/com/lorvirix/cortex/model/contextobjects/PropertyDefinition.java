/*
 * Turns one JSON property description into a typed schema entry, read through a CortexParser, and
 * answers which access levels may create, read, update, delete, push or pull it. The constructor
 * decodes the type name and flags, then branches by type: Document properties build child
 * definitions recursively, passing down their own dotted path; File properties turn "processors"
 * into FacetDefinitions; Date properties read "dateOnly". Gson is looked up from Koin under the
 * name "gson" each time it is needed, so Koin must be started first. baseDefinition is never set
 * by the constructor, only through setBaseDefinition.
 */
package com.lorvirix.cortex.model.contextobjects;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.lorvirix.cortex.model.ACLLevel;
import com.lorvirix.cortex.model.ACLObject;
import com.lorvirix.cortex.model.PropertyType;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.koin.core.qualifier.QualifierKt;
import org.koin.java.KoinJavaComponent;

public class PropertyDefinition {
    public String name;
    public String label;
    public Boolean optional;
    public Boolean required;
    public Boolean searchable;
    public PropertyType type;
    public List<ACLObject> acl;
    public JsonArray dependencies;
    public Boolean isArray;
    public ACLLevel createAccess;
    public ACLLevel readAccess;
    public ACLLevel updateAccess;
    public ACLLevel deleteAccess;
    public ACLLevel pullAccess;
    public ACLLevel pushAccess;
    public Boolean isVirtual;
    public Boolean readOnly;
    public JsonArray validators;
    public JsonObject doc;
    public List<FacetDefinition> processors;
    public List<PropertyDefinition> properties;
    public Boolean dateOnly;

    /**
     * Leaves every field null; the Boolean getters that default nulls then report false.
     */
    public PropertyDefinition() {}

    /**
     * Returns null, not an empty list, for a null or empty array; otherwise each element becomes a
     * FacetDefinition through Gson's adapter, keeping array order.
     */
    public static List<FacetDefinition> buildProcessors(JsonArray processors) {
        if (processors == null || processors.size() <= 0) {
            return null;
        }

        Gson gson = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));
        TypeAdapter<FacetDefinition> adapter = gson.getAdapter(FacetDefinition.class);

        List<FacetDefinition> result = new LinkedList<>();

        for (JsonElement element : processors) {
            result.add(adapter.fromJsonTree(element));
        }
        return result;
    }

    /**
     * Recursive: each child is built with the same constructor, so nested Document properties form
     * a tree. Null or empty input gives null.
     */
    private List<PropertyDefinition> buildProperties(String path, JsonArray properties, CortexParser parser) {
        if (properties == null || properties.size() <= 0) {
            return null;
        }

        List<PropertyDefinition> result = new LinkedList<>();

        for (JsonElement element : properties) {
            result.add(new PropertyDefinition(path, element.getAsJsonObject(), parser));
        }
        return result;
    }

    /**
     * Matching is exact and case-sensitive; any other text, such as "string", gives BaseUnknown.
     * The argument must be non-null because equals is called on it.
     */
    public static PropertyType propertyTypeFromString(String type) {
        PropertyType result = PropertyType.BaseUnknown;

        if (type.equals("Base"))
            result = PropertyType.Base;
        else if (type.equals("Boolean"))
            result = PropertyType.Boolean;
        else if (type.equals("Any"))
            result = PropertyType.Any;
        else if (type.equals("Date"))
            result = PropertyType.Date;
        else if (type.equals("Document"))
            result = PropertyType.Document;
        else if (type.equals("File"))
            result = PropertyType.File;
        else if (type.equals("Number"))
            result = PropertyType.Number;
        else if (type.equals("ObjectId"))
            result = PropertyType.ObjectId;
        else if (type.equals("Reference"))
            result = PropertyType.Reference;
        else if (type.equals("String"))
            result = PropertyType.String;
        else if (type.equals("UUID"))
            result = PropertyType.UUID;
        else if (type.equals("Set"))
            result = PropertyType.Set;

        return result;
    }

    /**
     * Inverse of propertyTypeFromString for the twelve named types; BaseUnknown and any other
     * constant fall to the default and give null.
     */
    public static String stringFromPropertyType(PropertyType type) {
        switch (type) {
            case Base:
                return "Base";
            case Boolean:
                return "Boolean";
            case Any:
                return "Any";
            case Date:
                return "Date";
            case Document:
                return "Document";
            case File:
                return "File";
            case Number:
                return "Number";
            case ObjectId:
                return "ObjectId";
            case Reference:
                return "Reference";
            case String:
                return "String";
            case UUID:
                return "UUID";
            case Set:
                return "Set";
            default:
                break;
        }
        return null;
    }

    /**
     * The "type" key must be present, since replace and endsWith are called on it. path is the
     * path of the containing property, not including this one.
     */
    public PropertyDefinition(String path, JsonObject source, CortexParser parser) {
        String name = parser.parse(source, "name", String.class);
        String label = parser.parse(source, "label", String.class);
        String typeString = parser.parse(source, "type", String.class);
        // Removes every "[]", so "String[]" is decoded as String while the suffix is still checked
        // later for isArray.
        PropertyType type = propertyTypeFromString(typeString.replace("[]", ""));
        // An unknown type is only logged; the definition is still built with BaseUnknown.
        if (type == PropertyType.BaseUnknown) {
            Log.d("com.lorvirix", "UNKNOWN PROPERTY TYPE!! Name: " + name + ", Label: " + label + ", Type: "
                    + typeString);
        }

        this.pathToProperty = path;
        this.name = name;
        this.label = label;
        optional = parser.parse(source, "optional", Boolean.class);
        required = parser.parse(source, "required", Boolean.class);
        searchable = parser.parse(source, "searchable", Boolean.class);
        this.type = type;
        acl = ACLObject.aclObjectsWithAttributes(parser.parse(source, "acl", JsonArray.class));
        dependencies = parser.parse(source, "dependencies", JsonArray.class);
        // An explicit "isArray" wins over the suffix: type "Number[]" with isArray false gives
        // false; with no key it gives true.
        Boolean isArray = parser.parse(source, "isArray", Boolean.class);
        if (isArray != null) {
            this.isArray = isArray;
        } else {
            this.isArray = typeString.endsWith("[]");
        }
        // A missing key reaches aclLevelFromNumber as a null Integer.
        createAccess = ACLObject.aclLevelFromNumber(parser.parse(source, "create", Integer.class));
        readAccess = ACLObject.aclLevelFromNumber(parser.parse(source, "read", Integer.class));
        updateAccess = ACLObject.aclLevelFromNumber(parser.parse(source, "update", Integer.class));
        deleteAccess = ACLObject.aclLevelFromNumber(parser.parse(source, "delete", Integer.class));
        pullAccess = ACLObject.aclLevelFromNumber(parser.parse(source, "pull", Integer.class));
        pushAccess = ACLObject.aclLevelFromNumber(parser.parse(source, "push", Integer.class));
        isVirtual = parser.parse(source, "virtual", Boolean.class);
        readOnly = parser.parse(source, "readOnly", Boolean.class);
        validators = parser.parse(source, "validators", JsonArray.class);
        doc = parser.parse(source, "doc", JsonObject.class);

        // Only one branch runs, so for other types properties, processors and dateOnly stay null.
        if (this.type == PropertyType.Document) {
            // sub-properties may be listed under "properties" or, failing that, "documents"
            JsonArray documentsJA = parser.parse(source, "properties", JsonArray.class);
            if (documentsJA == null) {
                documentsJA = parser.parse(source, "documents", JsonArray.class);
            }
            // Children receive this property's full path: parent path "a" and name "b" give them
            // "a.b".
            properties = buildProperties(getPathToProperty(true), documentsJA, parser);
        } else if (this.type == PropertyType.File) {
            // Read directly from the JsonObject rather than through the parser; a missing key
            // yields null, which buildProcessors passes through as null.
            processors = buildProcessors(source.getAsJsonArray("processors"));
        } else if (this.type == PropertyType.Date) {
            dateOnly = parser.parse(source, "dateOnly", Boolean.class);
        }
    }

    /**
     * NotSet always denies. Otherwise the property must be an array and the caller's level at
     * least the required one: pullAccess 3 and caller 4 give true, caller 2 gives false.
     */
    public Boolean canPullWithAccess(ACLLevel accessLevel) {
        if (pullAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return Boolean.FALSE;
        }
        return isArray != null && isArray && accessLevel.getNumVal() >= pullAccess.getNumVal();
    }

    public Boolean canPushWithAccess(ACLLevel accessLevel) {
        if (pushAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return Boolean.FALSE;
        }
        return isArray != null && isArray && accessLevel.getNumVal() >= pushAccess.getNumVal();
    }

    /**
     * Equality uses name and type only; hashCode uses name alone, so equal objects always share a
     * hash.
     */
    public boolean equals(Object that) {
        if (that == null) {
            return false;
        }

        if (!(that instanceof PropertyDefinition)) {
            return false;
        }

        PropertyDefinition thatDef = (PropertyDefinition) that;

        return name.equals(thatDef.name)
                && type == thatDef.type;
    }

    /**
     * The view blocks changes through this getter, but the public acl field still exposes the list
     * itself.
     */
    public List getAcl() {
        if (acl == null) {
            return null;
        }
        return Collections.unmodifiableList(acl);
    }

    public BaseDefinition getBaseDefinition() {
        return baseDefinition;
    }

    public ACLLevel getCreateAccess() {
        return createAccess;
    }

    public Boolean getDateOnly() {
        return dateOnly == null ? false : dateOnly;
    }

    public ACLLevel getDeleteAccess() {
        return deleteAccess;
    }

    /**
     * Passes the stored array through the Koin-provided Gson before returning it.
     */
    public JsonArray getDependencies() {
        if (dependencies == null) {
            return null;
        }

        Gson gson = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));
        return gson.toJsonTree(dependencies, JsonArray.class).getAsJsonArray();
    }

    public JsonObject getDoc() {
        if (doc == null) {
            return null;
        }

        Gson gson = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));
        return gson.toJsonTree(doc).getAsJsonObject();
    }

    public List<FacetDefinition> getFacetDefinitions() {
        if (processors == null) {
            return null;
        }

        return Collections.unmodifiableList(processors);
    }

    public String getLabel() {
        return label;
    }

    public String getName() {
        return name;
    }

    public Boolean getOptional() {
        return optional == null ? false : optional;
    }

    /**
     * With includeItself, "a" and name "x" give "a.x", a path ending in "|" gives "a|x" without a
     * dot, and a null path gives just "x".
     */
    public String getPathToProperty(boolean includeItself) {
        if (!includeItself) {
            return pathToProperty;
        }

        if (pathToProperty != null) {
            if (pathToProperty.endsWith("|")) {
                return pathToProperty + name;
            } else {
                return pathToProperty + "." + name;
            }
        }

        return name;
    }

    public List<PropertyDefinition> getProperties() {
        if (properties == null) {
            return null;
        }

        return Collections.unmodifiableList(properties);
    }

    public ACLLevel getPullAccess() {
        return pullAccess;
    }

    public ACLLevel getPushAccess() {
        return pushAccess;
    }

    public ACLLevel getReadAccess() {
        return readAccess;
    }

    public Boolean getRequired() {
        return required == null ? false : required;
    }

    public Boolean getSearchable() {
        return searchable;
    }

    /**
     * Searches only direct children by exact name, first match wins; nested levels are not
     * searched.
     */
    public PropertyDefinition getSubProperty(String property) {
        if (property == null || properties == null || properties.size() == 0) {
            return null;
        }

        for (PropertyDefinition p : properties) {
            if (p.getName().equals(property)) {
                return p;
            }
        }

        return null;
    }

    public PropertyType getType() {
        return type;
    }

    public ACLLevel getUpdateAccess() {
        return updateAccess;
    }

    public JsonArray getValidators() {
        if (validators == null) {
            return null;
        }

        Gson gson = KoinJavaComponent.get(Gson.class, QualifierKt.named("gson"));
        return gson.toJsonTree(validators, JsonArray.class).getAsJsonArray();
    }

    public int hashCode() {
        return name.hashCode();
    }

    public Boolean isArray() {
        return isArray == null ? false : isArray;
    }

    /**
     * NotSet denies regardless of the caller; otherwise a plain numeric comparison of levels.
     */
    public Boolean isCreatableWithAccess(ACLLevel accessLevel) {
        if (createAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return Boolean.FALSE;
        }
        return accessLevel.getNumVal() >= createAccess.getNumVal();
    }

    public Boolean isDeletableWithAccess(ACLLevel accessLevel) {
        if (deleteAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return Boolean.FALSE;
        }
        return accessLevel.getNumVal() >= deleteAccess.getNumVal();
    }

    public Boolean isReadOnly() {
        return readOnly == null ? false : readOnly;
    }

    public Boolean isReadableWithAccess(ACLLevel accessLevel) {
        if (readAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return Boolean.FALSE;
        }
        return accessLevel.getNumVal() >= readAccess.getNumVal();
    }

    public void setBaseDefinition(BaseDefinition baseDefinition) {
        this.baseDefinition = baseDefinition;
    }

    /**
     * Because push and pull require isArray true and update requires it false or null, update and
     * push/pull never both succeed for one property.
     */
    public Boolean isUpdatableWithAccess(ACLLevel accessLevel) {
        if (updateAccess.getNumVal() == ACLLevel.NotSet.getNumVal()) {
            return Boolean.FALSE;
        }
        // array properties are changed through push/pull, not update
        return (isArray == null || !isArray) && accessLevel.getNumVal() >= updateAccess.getNumVal();
    }

    public Boolean isVirtual() {
        return isVirtual == null ? false : isVirtual;
    }

    /**
     * Set only through setBaseDefinition.
     */
    public BaseDefinition baseDefinition;
    public String pathToProperty;
}
