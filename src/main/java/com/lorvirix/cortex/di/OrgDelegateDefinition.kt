/*
 * Provides OrgDelegate by constructing OrgDelegateImpl directly, taking nothing from the scope;
 * whether Koin reuses the instance depends on how it is registered.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.delegates.OrgDelegate
import com.lorvirix.cortex.api.commands.org.OrgDelegateImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OrgDelegateDefinition : (Scope, DefinitionParameters) -> OrgDelegate {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OrgDelegate {
        return OrgDelegateImpl()
    }
}
