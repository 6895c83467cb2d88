/*
 * Creates a ConsentDelegateImpl for Koin and exposes it only through the ConsentDelegate
 * interface.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.delegates.ConsentDelegate
import com.lorvirix.axon.delegates.ConsentDelegateImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ConsentDelegateProvider : ((Scope, DefinitionParameters) -> ConsentDelegate) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ConsentDelegate {
        // Each of the four arguments is looked up in the scope by the type of its constructor
        // parameter, so every one of those types needs a binding before this runs.
        return ConsentDelegateImpl(
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get()
        )
    }
}
