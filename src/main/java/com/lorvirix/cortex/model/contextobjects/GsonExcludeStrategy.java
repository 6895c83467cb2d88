/*
 * Gson exclusion rule that skips only PropertyDefinition's parentPropertyDefinition field and
 * never a whole class.
 */
package com.lorvirix.cortex.model.contextobjects;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class GsonExcludeStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes f) {

        return f.getDeclaringClass() == PropertyDefinition.class && f.getName().equals("parentPropertyDefinition");
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
