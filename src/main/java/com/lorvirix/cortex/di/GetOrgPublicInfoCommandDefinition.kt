/*
 * Creates a GetOrgPublicInfoCommand with its single dependency resolved from the Koin scope, and
 * fails if no matching definition is registered.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetOrgPublicInfoCommandDefinition : (Scope, DefinitionParameters) -> GetOrgPublicInfoCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetOrgPublicInfoCommand {
        return GetOrgPublicInfoCommand(scope.get())
    }
}
