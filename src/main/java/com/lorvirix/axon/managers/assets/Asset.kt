/*
 * Holds one asset's file metadata as an immutable data class, so equality, hashing and copy()
 * cover all thirteen fields; only url may be null.
 */
package com.lorvirix.axon.managers.assets

data class Asset(val creator: String,
                 val filename: String,
                 val ETag: String,
                 val mime: String,
                 val size: Long,
                 val location: Int,
                 val storageId: String,
                 val name: String,
                 val state: Int,
                 val `object`: String,
                 val url: String?,
                 val path: String,
                 val stepId: String)
