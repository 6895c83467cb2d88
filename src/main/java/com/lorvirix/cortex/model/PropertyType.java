/*
 * Enumerates property value kinds; ArrayPropertyInstance checks for Document to resolve named
 * sub-definitions.
 */
package com.lorvirix.cortex.model;

public enum PropertyType {

    BaseUnknown,
    Base,
    Boolean,
    Any,
    Date,
    Document,
    File,
    Number,
    ObjectId,
    Reference,
    String,
    UUID,
    Set
}
