/*
 * Builds a RegisterAccountCommand from four positional scope lookups, each with an explicit type
 * argument.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.account.RegisterAccountCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.org.GetOrgCommand
import com.lorvirix.cortex.event.NotificationBus
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Because the arguments are positional, the order of these get calls must match the constructor's
 * parameter order: command helper, notification bus, org command, then image upload command.
 */
val RegisterAccountCommandDefinition: (Scope, DefinitionParameters) -> RegisterAccountCommand =
    { scope, _ ->
        RegisterAccountCommand(
            scope.get<CommandHelper>(),
            scope.get<NotificationBus>(),
            scope.get<GetOrgCommand>(),
            scope.get<UploadImageCommand>()
        )
    }
