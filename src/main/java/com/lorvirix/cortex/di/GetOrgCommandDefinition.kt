/*
 * Koin factory function that creates a GetOrgCommand, taking its two dependencies from the scope
 * by their declared types.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.GetOrgCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetOrgCommandDefinition : (Scope, DefinitionParameters) -> GetOrgCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetOrgCommand {
        return GetOrgCommand(scope.get(), scope.get())
    }
}
