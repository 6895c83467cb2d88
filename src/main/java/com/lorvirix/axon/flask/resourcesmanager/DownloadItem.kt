/*
 * Holds one file to fetch: its kind, source file property, target name and a success flag that
 * starts false.
 */
package com.lorvirix.axon.flask.resourcesmanager

import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance

class DownloadItem(
    val type: DownloadItemType,
    val assetFilePropertyInstance: FilePropertyInstance,
    val fileName: String,
    var successful: Boolean = false
)
