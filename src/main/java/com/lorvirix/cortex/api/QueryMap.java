/*
 * Holds query parameters as an ordered list of pairs so that one key can appear several times, and
 * shows them to Retrofit's @QueryMap through the Map entry view it iterates.
 */
package com.lorvirix.cortex.api;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A query parameter map for Retrofit's @QueryMap whose put keeps repeated keys, so that
 * expand=a and expand=b both reach the query (expand=a&expand=b).
 */
public class QueryMap extends AbstractMap<String, String> {

    private final List<Entry<String, String>> entries = new ArrayList<>();

    @Override
    public String put(String key, String value) {
        entries.add(new SimpleEntry<>(key, value));
        // Nothing is ever replaced, so this always returns null; get from AbstractMap scans the
        // list and returns the first pair whose key matches.
        return null;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        // A live view over the list: later puts appear in it, and size counts repeated keys, so
        // two sort pairs give 2.
        return new AbstractSet<Entry<String, String>>() {
            @Override
            public Iterator<Entry<String, String>> iterator() {
                return entries.iterator();
            }

            @Override
            public int size() {
                return entries.size();
            }
        };
    }
}
