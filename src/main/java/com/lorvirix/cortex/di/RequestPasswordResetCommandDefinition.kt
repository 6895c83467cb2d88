/*
 * Builds a RequestPasswordResetCommand from two positional scope lookups, each typed by inference
 * from the matching constructor parameter.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.RequestPasswordResetCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val RequestPasswordResetCommandDefinition: (Scope, DefinitionParameters) -> RequestPasswordResetCommand =
    { scope, _ -> RequestPasswordResetCommand(scope.get(), scope.get()) }
