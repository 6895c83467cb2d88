/*
 * Supplies Koin with a GetOrgSchemasCommand whose one constructor argument is looked up in the
 * scope by type, ignoring the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.GetOrgSchemasCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetOrgSchemasCommandDefinition : (Scope, DefinitionParameters) -> GetOrgSchemasCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetOrgSchemasCommand {
        return GetOrgSchemasCommand(scope.get())
    }
}
