/*
 * Koin definition that returns a new CreateObjectCommand whose command helper comes from the scope
 * passed to invoke.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.CreateObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CreateObjectCommandDefinition : (Scope, DefinitionParameters) -> CreateObjectCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = CreateObjectCommand(commandHelper = scope.get())
}
