/*
 * Supplies a new ServerToLocalDateParserImpl through the ServerToLocalDateParser interface; the
 * implementation takes no constructor arguments, so neither the scope nor the definition
 * parameters are read.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.managers.taskrunner.delegate.ServerToLocalDateParser
import com.lorvirix.axon.managers.taskrunner.delegate.ServerToLocalDateParserImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ServerToLocalDateParserProvider : ((Scope, DefinitionParameters) -> ServerToLocalDateParser) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ServerToLocalDateParser {
        return ServerToLocalDateParserImpl()
    }
}
