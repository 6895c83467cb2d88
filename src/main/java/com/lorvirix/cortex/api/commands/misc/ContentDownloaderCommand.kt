/*
 * Fetches the bundle first and returns the schema manager's object definitions only when that
 * fetch succeeds.
 */
package com.lorvirix.cortex.api.commands.misc

import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.ObjectDefinition
import com.lorvirix.cortex.model.contextobjects.SchemaManager

internal class ContentDownloaderCommand(
    private val bundleManager: BundleManager,
    private val schemaManager: SchemaManager
) {

    suspend fun execute(): CortexResult<List<ObjectDefinition>> {
        when (val resultBundle = bundleManager.fetchBundle()) {
            is CortexResult.Success -> {
                return schemaManager.getObjectDefinitions()
            }
            is CortexResult.Error -> {
                // A failed bundle fetch is returned unchanged, so the caller sees the bundle's
                // error instead of any schema result.
                return resultBundle
            }
        }
    }
}
