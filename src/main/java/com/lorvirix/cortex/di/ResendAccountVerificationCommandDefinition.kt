/*
 * Builds a ResendAccountVerificationCommand from one positional dependency, resolved from the
 * scope by its inferred parameter type; the parameters are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.ResendAccountVerificationCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ResendAccountVerificationCommandDefinition: (Scope, DefinitionParameters) -> ResendAccountVerificationCommand =
    { scope, _ -> ResendAccountVerificationCommand(scope.get()) }
