package com.lorvirix.axon.exceptions;

/**
 * An Exception to be thrown when the object is not created.
 *
 */
public class ObjectCreationException extends Exception {
    /**
     * The message says why the object could not be created.
     */
    public ObjectCreationException(String message){
        super(message);
    }
}
