/*
 * Wraps the AxonUtils2 from the Koin scope in a new GoogleFitUtils, the helper that
 * GoogleFitDataReaderFactory also requests from the scope.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUtils
import com.lorvirix.axon.utils.AxonUtils2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GoogleFitUtilsFactory : ((Scope, DefinitionParameters) -> GoogleFitUtils) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): GoogleFitUtils {
        return GoogleFitUtils(scope.get<AxonUtils2>())
    }
}
