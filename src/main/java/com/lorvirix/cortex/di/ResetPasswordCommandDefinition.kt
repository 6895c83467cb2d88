/*
 * Builds a ResetPasswordCommand from one positional dependency, resolved from the scope by its
 * inferred parameter type.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.ResetPasswordCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ResetPasswordCommandDefinition: (Scope, DefinitionParameters) -> ResetPasswordCommand =
    { scope, _ -> ResetPasswordCommand(scope.get()) }
