/*
 * Wraps one JSON object as a target body, which apiFormat returns as the same object. The body is
 * created empty on first access, so equals and hashCode never see null; both compare only the
 * body.
 */
package com.lorvirix.cortex.model;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class Target {

    public JsonObject targetBody;

    public Target() {

    }

    public JsonObject apiFormat() {
        return getTargetBody();
    }

    @Override
    public boolean equals(Object obj) {

        if (null == obj) {
            return false;
        }

        if (!(obj instanceof Target)) {
            return false;
        }

        Target newTarget = (Target) obj;

        return getTargetBody().equals(newTarget.getTargetBody());
    }

    @Override
    public int hashCode() {
        return getTargetBody().hashCode();
    }

    /**
     * Lazily creates the body, and every other member reaches it through here rather than through
     * the field.
     */
    public JsonObject getTargetBody() {

        if (null == targetBody) {
            targetBody = new JsonObject();
        }
        return targetBody;
    }

    /**
     * A null argument leaves the body empty; otherwise each top-level entry is added to a fresh
     * body.
     */
    public Target(@NonNull JsonObject target) {

        // copy them over.
        if (null != target) {
            for (Map.Entry<String, JsonElement> attribute : target.entrySet()) {
                getTargetBody().add(attribute.getKey(), attribute.getValue());
            }
        }
    }

}
