/*
 * Common base for body properties: each reports its file attachments and its JSON form, and may
 * point weakly to an enclosing property.
 */
package com.lorvirix.cortex.api.helpers;

import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.Set;

public abstract class BaseBodyProperty {

    /**
     * Held weakly so a child does not keep its parent alive; null means a top-level property or no
     * parent set.
     */
    public WeakReference<BodyProperty> parentProperty;

    public void setParentProperty(BodyProperty parentProperty) {
        if (parentProperty == null) {
            this.parentProperty = null;
        } else {
            this.parentProperty = new WeakReference<>(parentProperty);
        }
    }

    public abstract Set<FileBodyProperty> getAttachments();
    public abstract JsonObject apiRepresentation();
}
