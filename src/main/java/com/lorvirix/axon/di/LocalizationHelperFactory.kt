/*
 * Creates a LocalizationHelper around the MdAxon from the Koin scope, so resolving it also
 * resolves MdAxon and whatever that definition, such as AxonFactory, needs in turn.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.managers.localization.LocalizationHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LocalizationHelperFactory : ((Scope, DefinitionParameters) -> LocalizationHelper) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): LocalizationHelper {
        return LocalizationHelper(scope.get<MdAxon>())
    }
}
