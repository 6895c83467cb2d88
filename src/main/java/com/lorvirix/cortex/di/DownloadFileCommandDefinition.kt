/*
 * Koin definition that returns a new DownloadFileCommand built on the command helper resolved from
 * the calling scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.misc.DownloadFileCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DownloadFileCommandDefinition : (Scope, DefinitionParameters) -> DownloadFileCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = DownloadFileCommand(commandHelper = scope.get())
}
