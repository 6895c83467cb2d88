/*
 * Builds a GetOrgBundleCommand by resolving both constructor arguments from the Koin scope by
 * type, and ignores the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.org.GetOrgBundleCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetOrgBundleCommandDefinition : (Scope, DefinitionParameters) -> GetOrgBundleCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetOrgBundleCommand {
        return GetOrgBundleCommand(scope.get(), scope.get())
    }
}
