/*
 * Builds a reference to another object from JSON that comes in one of two shapes. The path shape
 * carries "_id", "object" and "path" and is copied field by field. Any other shape is treated as
 * the full object: its id and object name are read, a path is derived from the schema definition,
 * and the whole object is parsed into expandedObjectReference. isExpanded tells the two shapes
 * apart after construction.
 */
package com.lorvirix.cortex.model.primitives;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.lorvirix.cortex.model.contextobjects.CortexParser;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.SchemaManager;

import java.io.Serializable;

import org.koin.java.KoinJavaComponent;

public class Reference implements Serializable {

	@SerializedName("_id")
	public ObjectId Id;
    public String object;
    public String path;
    public ObjectInstance expandedObjectReference;
	
	/**
	 * Leaves every field null.
	 */
	public Reference() {

	}
	
	private void configure(JsonObject pathParsedJsonObject, JsonObject expandedJsonObject) {
		// When both arguments are non-null the expanded branch wins; when both are null nothing is
		// set.
		if (expandedJsonObject != null) {
			this.Id = new ObjectId(expandedJsonObject.get("_id").getAsString());
			this.object = expandedJsonObject.get("object").getAsString();
			// The path is "/" plus the definition's plural name plus "/" plus the id; with a
			// plural name of "teams" and id "abc" it becomes "/teams/abc".
			this.path = "/" + KoinJavaComponent.get(SchemaManager.class).getDefinition(object).pluralNameForAPICalls() + "/" + this.Id.stringRepresentation();
			this.expandedObjectReference = KoinJavaComponent.get(CortexParser.class).createObjectInstance(expandedJsonObject);
		} else if (pathParsedJsonObject != null) {

            this.Id = new ObjectId(pathParsedJsonObject.get("_id").getAsString());
            this.object = pathParsedJsonObject.get("object").getAsString();
            this.path = pathParsedJsonObject.get("path").getAsString();
		}
	}
	
	public ObjectInstance getExpandedObjectReference() {
		return expandedObjectReference;
	}

	public ObjectId getId() {
		return Id;
	}

    public String getObject() {
        return object;
    }
    
    public String getPath() {
        return path;
    }

	public Boolean isExpanded() {
		return expandedObjectReference != null;
	}

	public Reference(JsonElement parsed) {

		// Only a JSON object with a primitive "path" member counts as the path shape; anything
		// else is cast to JsonObject, so a non-object element fails with a ClassCastException.
		boolean isPathReference = parsed instanceof JsonObject && ((JsonObject)parsed).getAsJsonPrimitive("path") != null;
        if (isPathReference) {
            configure((JsonObject) parsed, null);
        } else {
            configure(null, (JsonObject) parsed);
        }
	}
	
}
