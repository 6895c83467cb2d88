/*
 * Builds a DownloadImageCommand for Koin from two scope lookups, a command helper and an asset
 * manager, and ignores the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DownloadImageCommandDefinition : (Scope, DefinitionParameters) -> DownloadImageCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = DownloadImageCommand(
        commandHelper = scope.get(),
        assetManager = scope.get()
    )
}
