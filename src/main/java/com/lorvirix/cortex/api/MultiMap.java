/*
 * Keeps a list of string values per key, so one query key can carry many values.
 */
package com.lorvirix.cortex.api;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MultiMap extends HashMap<String, List<String>> {

    /**
     * Overloads rather than overrides HashMap.put: a null key or value is ignored, and a key's
     * list is created with its first value.
     */
    public void put(String key, String value) {

        if (key != null && value != null) {

            List<String> list = this.get(key);
            if (list == null) {
                list = new ArrayList<String>();
                super.put(key, list);
            }
            list.add(value);
        }
    }

    /**
     * Appends each value of the other map instead of replacing whole lists; a null map is ignored.
     */
    public void putAll(@NonNull MultiMap map) {

        if (map != null) {

            Set<Entry<String, List<String>>> entries = map.entrySet();
            for (Entry<String, List<String>> entry : entries) {

                String key = entry.getKey();
                for (String value : entry.getValue()) {
                    put(key, value);
                }
            }
        }
    }
}
