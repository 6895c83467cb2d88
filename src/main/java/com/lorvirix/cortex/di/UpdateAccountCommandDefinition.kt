/*
 * Builds an UpdateAccountCommand from three named scope lookups, the command helper, an object
 * update command and an image upload command, each resolved by type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.UpdateAccountCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val UpdateAccountCommandDefinition: (Scope, DefinitionParameters) -> UpdateAccountCommand =
    { scope, _ ->
        UpdateAccountCommand(
            commandHelper = scope.get(),
            updateObjectCommand = scope.get(),
            uploadImageCommand = scope.get()
        )
    }
