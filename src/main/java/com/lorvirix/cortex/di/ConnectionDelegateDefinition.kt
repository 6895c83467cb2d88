/*
 * Returns a fresh ConnectionDelegateImpl typed as ConnectionDelegate, so anything resolved through
 * this definition sees only the interface; it draws nothing from the scope or the parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.ConnectionDelegateImpl
import com.lorvirix.cortex.api.commands.delegates.ConnectionDelegate
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ConnectionDelegateDefinition: (Scope, DefinitionParameters) -> ConnectionDelegate =
    { _, _ -> ConnectionDelegateImpl() }
