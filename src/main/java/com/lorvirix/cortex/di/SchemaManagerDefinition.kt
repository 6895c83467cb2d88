/*
 * Builds a SchemaManager rooted at the app files folder, which is looked up through its qualifier;
 * the module registers it as a single.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.contextobjects.SchemaManager
import java.io.File
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object SchemaManagerDefinition : Function2<Scope, DefinitionParameters, SchemaManager> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): SchemaManager {

        // Without named(), this lookup would hit the unqualified File factory, which also returns
        // filesDir.
        val appFilesFolder: File = scope.get(named(KOIN_APP_FILES_FOLDER))

        return SchemaManager(appFilesFolder)
    }
}
