/*
 * Builds an UpdatePasswordCommand from one positional dependency, resolved from the scope by its
 * inferred parameter type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.UpdatePasswordCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val UpdatePasswordCommandDefinition: (Scope, DefinitionParameters) -> UpdatePasswordCommand =
    { scope, _ -> UpdatePasswordCommand(scope.get()) }
