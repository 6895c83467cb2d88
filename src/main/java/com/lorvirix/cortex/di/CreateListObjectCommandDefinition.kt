/*
 * Builds a CreateListObjectCommand from a command helper and a list-objects command, both resolved
 * from the Koin scope, so this command depends on another command being registered.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.CreateListObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CreateListObjectCommandDefinition : (Scope, DefinitionParameters) -> CreateListObjectCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CreateListObjectCommand(
        commandHelper = scope.get(),
        listObjectsCommand = scope.get()
    )
}
