/*
 * Wraps a string identifier that Gson reads and writes under the JSON key "_id", and bases
 * equality and hashing on that string so two instances holding the same id compare equal and hash
 * alike.
 */
package com.lorvirix.cortex.model.primitives;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ObjectId implements Serializable{
	@SerializedName("_id")
    public String _Id;
	
    public ObjectId() {

    }
    
    public ObjectId(String objectId) {
    	 _Id = objectId;
    }

    @Override
	public boolean equals(Object o) {
		if (o == null) { return false; }
		if (!(o instanceof ObjectId)) { return false; }
		ObjectId oid = (ObjectId)o;
		// Both this and hashCode dereference _Id, so the id must be set before either is called.
		return _Id.equals(oid._Id);
	}

	@Override
	public int hashCode() {
		return _Id.hashCode();
	}

	public String stringRepresentation() {
        return _Id;
    }
}
