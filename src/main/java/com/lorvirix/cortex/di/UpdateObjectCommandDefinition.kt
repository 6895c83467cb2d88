/*
 * Builds an UpdateObjectCommand for Koin and passes it the single dependency that the scope
 * resolves for its constructor parameter type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UpdateObjectCommandDefinition : (Scope, DefinitionParameters) -> UpdateObjectCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UpdateObjectCommand {
        return UpdateObjectCommand(scope.get())
    }
}
