/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package com.lorvirix.axon.flask.exceptions;

public class FileStorageException extends Exception {
    public FileStorageException(String message) {
        super(message);
    }
}
