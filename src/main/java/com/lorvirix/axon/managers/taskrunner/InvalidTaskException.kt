/*
 * Defines an unchecked exception that carries only an error message.
 */
package com.lorvirix.axon.managers.taskrunner

class InvalidTaskException(errMessage: String) : RuntimeException(errMessage)
