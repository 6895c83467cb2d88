/*
 * Generic callback that delivers one object of the given type along with a Fault.
 */
package com.lorvirix.cortex.callbacks;

import com.lorvirix.cortex.model.Fault;

public interface ObjectFaultCallback<ObjectType> {

    void call(ObjectType object, Fault fault);
}
