/*
 * Creates a ListObjectsCommand from one scope dependency resolved by type; the parameters Koin
 * passes at lookup are not used.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ListObjectsCommandDefinition : (Scope, DefinitionParameters) -> ListObjectsCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ListObjectsCommand {
        return ListObjectsCommand(scope.get())
    }
}
