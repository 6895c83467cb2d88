package com.lorvirix.axon.exceptions;

/**
 * An Exception to be thrown when the object type is not found.
 *
 */
public class InstanceObjectTypeNotFoundException extends Exception{
}
