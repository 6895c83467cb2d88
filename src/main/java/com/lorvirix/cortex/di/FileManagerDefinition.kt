/*
 * Builds a FileManager from the Context and the SessionInfo in the scope; as a factory, each
 * lookup creates a new manager that shares the single SessionInfo.
 */
package com.lorvirix.cortex.di

import android.content.Context
import com.lorvirix.cortex.FileManager
import com.lorvirix.cortex.model.SessionInfo
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FileManagerDefinition : Function2<Scope, DefinitionParameters, FileManager> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): FileManager {
        return FileManager(scope.get<Context>(), scope.get<SessionInfo>())
    }
}
