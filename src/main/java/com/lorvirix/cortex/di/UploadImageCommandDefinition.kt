/*
 * Koin definition for UploadImageCommand, whose one dependency, an asset uploader, is resolved
 * from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UploadImageCommandDefinition : (Scope, DefinitionParameters) -> UploadImageCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = UploadImageCommand(assetUploader = scope.get())
}
