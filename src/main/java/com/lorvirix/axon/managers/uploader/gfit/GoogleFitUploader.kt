/*
 * Adds control over starting and stopping background uploads to Google Fit permission handling.
 */
package com.lorvirix.axon.managers.uploader.gfit

interface GoogleFitUploader : GoogleFitPermission {
    /**
     * In GoogleFitRepository, this does nothing without a current user and otherwise repeats
     * uploads five minutes apart.
     */
    fun start()
    fun stop()
}
