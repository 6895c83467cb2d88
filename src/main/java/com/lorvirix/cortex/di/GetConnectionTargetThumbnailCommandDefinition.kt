/*
 * Builds the target-thumbnail command from two scope lookups, an image download command and
 * CortexUtils, each resolved by its parameter type; if either type is unregistered, get() throws.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.GetConnectionTargetThumbnailCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val GetConnectionTargetThumbnailCommandDefinition: (Scope, DefinitionParameters) -> GetConnectionTargetThumbnailCommand =
    { scope, _ ->
        GetConnectionTargetThumbnailCommand(
            downloadImageCommand = scope.get(),
            cortexUtils = scope.get()
        )
    }
