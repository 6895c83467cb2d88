/*
 * Returns the Application's filesDir; the module registers this as the unqualified File factory.
 */
package com.lorvirix.cortex.di

import java.io.File
import android.app.Application
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object FilesDirDefinition : Function2<Scope, DefinitionParameters, File> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): File {
        return scope.get<Application>().filesDir
    }
}
