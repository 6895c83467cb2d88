/*
 * Names the two kinds of access a Google Fit grant can carry.
 */
package com.lorvirix.axon.managers.uploader.gfit.model

/**
 * The access a Google Fit grant gives; toString() is the intent-extra key of the types requested
 * with that access.
 */
enum class PermissionAccessType {
    READ,
    WRITE
}
