/*
 * Returns a new LocalizationUtils on each run; the factory reads nothing from the scope or the
 * parameters.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.utils.LocalizationUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LocalizationUtilsFactory : ((Scope, DefinitionParameters) -> LocalizationUtils) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): LocalizationUtils {
        return LocalizationUtils()
    }
}
