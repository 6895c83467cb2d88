/*
 * Koin definition for ContentDownloaderCommand that wires in a bundle manager and a schema manager
 * resolved from the scope. It is internal, so only this module can use it.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ContentDownloaderCommandDefinition : (Scope, DefinitionParameters) -> ContentDownloaderCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ContentDownloaderCommand(
        bundleManager = scope.get(),
        schemaManager = scope.get()
    )
}
