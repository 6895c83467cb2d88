/*
 * Two Koin definitions produce Gson instances from a GsonBuilder resolved from the scope: a
 * compact one and a pretty-printing one.
 */
package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GsonDefinition : (Scope, DefinitionParameters) -> Gson {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Gson = scope.get<GsonBuilder>().create()
}

/**
 * Works like GsonDefinition, but the resulting Gson writes indented, multi-line JSON.
 */
object PrettyGsonDefinition : (Scope, DefinitionParameters) -> Gson {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Gson {
        return scope.get<GsonBuilder>().setPrettyPrinting().create()
    }
}
