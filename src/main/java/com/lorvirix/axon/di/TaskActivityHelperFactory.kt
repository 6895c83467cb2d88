/*
 * Creates a TaskActivityHelper that wraps the SharedTaskHolder from the Koin scope, so each helper
 * built here uses whichever holder instance that definition returns.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.ui.taskrunner.SharedTaskHolder
import com.lorvirix.axon.ui.taskrunner.TaskActivityHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object TaskActivityHelperFactory : ((Scope, DefinitionParameters) -> TaskActivityHelper) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): TaskActivityHelper {
        return TaskActivityHelper(
                scope.get<SharedTaskHolder>()
        )
    }
}
