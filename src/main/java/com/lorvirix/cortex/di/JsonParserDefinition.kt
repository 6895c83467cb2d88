/*
 * Koin definition that supplies Gson's JsonParser, created with its no-argument constructor and no
 * scope lookups.
 */
package com.lorvirix.cortex.di

import com.google.gson.JsonParser
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object JsonParserDefinition : (Scope, DefinitionParameters) -> JsonParser {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): JsonParser = JsonParser()
}
