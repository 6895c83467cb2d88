/*
 * Builds the creator-thumbnail command from two scope lookups, an image download command and
 * CortexUtils, each resolved by its parameter type; if either type is unregistered, get() throws.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.GetConnectionCreatorThumbnailCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val GetConnectionCreatorThumbnailCommandDefinition: (Scope, DefinitionParameters) -> GetConnectionCreatorThumbnailCommand =
    { scope, _ ->
        GetConnectionCreatorThumbnailCommand(
            downloadImageCommand = scope.get(),
            cortexUtils = scope.get()
        )
    }
