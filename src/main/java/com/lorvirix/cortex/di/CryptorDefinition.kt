package com.lorvirix.cortex.di

import com.lorvirix.cortex.crypto.Cryptor
import com.lorvirix.cortex.crypto.CryptorImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Typed as Cryptor, so lookups for the interface receive this CryptorImpl.
 */
val CryptorDefinition: Scope.(DefinitionParameters) -> Cryptor = {
    CryptorImpl(get())
}
