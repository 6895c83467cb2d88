/*
 * Supplies an ErrorMessageRepositoryImpl for the ErrorMessageRepository type; it needs nothing
 * from the scope, so each run of this factory creates a fresh object.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.managers.localization.ErrorMessageRepository
import com.lorvirix.axon.managers.localization.ErrorMessageRepositoryImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ErrorMessageRepositoryFactory : ((Scope, DefinitionParameters) -> ErrorMessageRepository) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ErrorMessageRepository {
        return ErrorMessageRepositoryImpl()
    }
}
