/*
 * Holds an immutable pair of a status value and its description, both required to be non-empty
 * when the object is built. Equality and hash code are computed from the same two strings, so
 * equal instances hash alike.
 */
package com.lorvirix.axon.model.study;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Objects;

public class Status implements Serializable {

    @NonNull
    public final String value;
    @NonNull
    public final String description;

    public Status( @NonNull String value,
                   @NonNull String description) {
        // Null and empty strings are both rejected with NullPointerException, so every constructed
        // Status has two non-empty fields.
        if(value == null || value.isEmpty()) {
            throw new NullPointerException("You must supply a non-null value");
        }
        if(description == null || description.isEmpty ()) {
            throw new NullPointerException("You must supply a non-null description");
        }
        this.value = value;
        this.description = description;
    }

    //region Public
    @Override
    public boolean equals(Object obj) {
        if(obj == this) return true;
        // The exact class comparison means a subclass instance is never equal to a Status, even
        // when both fields match.
        if(obj == null || obj.getClass() != Status.class) return false;
        Status that = (Status)obj;
        return Objects.equals(this.getValue(), that.getValue()) && Objects.equals(this.getDescription(), that.getDescription());
    }

    @NonNull
    public String getDescription() {
        return description;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getValue(), getDescription());
    }

    //endregion

}
