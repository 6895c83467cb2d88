/*
 * Builds a GetObjectCommand for Koin by resolving each of its four constructor arguments from the
 * current scope by parameter type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetObjectCommandDefinition : (Scope, DefinitionParameters) -> GetObjectCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetObjectCommand {
        return GetObjectCommand(scope.get(), scope.get(), scope.get(), scope.get())
    }
}
