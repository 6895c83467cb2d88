/*
 * Supplies a new DateTimeFormatFactory to a Koin definition without reading the scope or the
 * parameters; whether that instance is shared depends on how the definition is registered.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.utils.DateTimeFormatFactory
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object DateTimeFormatFactoryProvider : ((Scope, DefinitionParameters) -> DateTimeFormatFactory) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DateTimeFormatFactory {
        return DateTimeFormatFactory()
    }
}
