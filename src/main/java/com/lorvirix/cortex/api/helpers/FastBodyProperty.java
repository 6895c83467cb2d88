/*
 * Wraps a ready-made JSON object that goes into the body as is, with no schema definition and no
 * attachments.
 */
package com.lorvirix.cortex.api.helpers;

import com.google.gson.JsonObject;

import java.util.Set;

public class FastBodyProperty extends BaseBodyProperty {

    public JsonObject content;

    public FastBodyProperty() {}

    public FastBodyProperty (JsonObject content) {
        this.content = content;
    }

    public void setContent(JsonObject content) {
        this.content = content;
    }

    @Override
    public Set<FileBodyProperty> getAttachments() {
        // Null rather than an empty set; Body and the attachment bubbling both skip null.
        return null;
    }

    @Override
    public JsonObject apiRepresentation() {
        if (this.content != null && this.content.entrySet().size() != 0) {
            // The stored object itself is returned, so later changes to it show up in the body.
            return this.content;
        }

        return new JsonObject();
    }
}
