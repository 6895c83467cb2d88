/*
 * Creates an UpdateOrgCommand from two scope lookups, each resolved by its constructor parameter
 * type; the definition parameters are not read.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.UpdateOrgCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UpdateOrgCommandDefinition : (Scope, DefinitionParameters) -> UpdateOrgCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UpdateOrgCommand {
        return UpdateOrgCommand(scope.get(), scope.get())
    }
}
