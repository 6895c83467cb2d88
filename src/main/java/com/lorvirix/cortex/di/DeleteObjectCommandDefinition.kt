/*
 * Koin definition that returns a new DeleteObjectCommand. The command helper is resolved from the
 * scope, and the parameters go unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.DeleteObjectCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DeleteObjectCommandDefinition : (Scope, DefinitionParameters) -> DeleteObjectCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = DeleteObjectCommand(commandHelper = scope.get())
}
