/*
 * Generic callback that delivers a list of objects, a hasMore flag and a Fault.
 */
package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;

import java.util.List;

public interface ObjectsListCallback<ObjectType> {

    void call(List<ObjectType> entities, boolean hasMore, Fault fault);
}
