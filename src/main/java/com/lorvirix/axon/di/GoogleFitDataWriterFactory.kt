/*
 * Builds the GoogleFitDataWriter from the cortex API, a named HTTP client, the Google Fit
 * preferences and the cortex parsing helpers, resolving each from the Koin scope.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataWriter
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPreferences
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object GoogleFitDataWriterFactory : ((Scope, DefinitionParameters) -> GoogleFitDataWriter) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): GoogleFitDataWriter {
        // The OkHttpClient is looked up with the qualifier named("okHttpClient3"), so it matches
        // only a definition registered under that exact name, not an unqualified OkHttpClient
        // definition.
        return GoogleFitDataWriter(scope.get<MdCortex>(), scope.get<OkHttpClient>(named("okHttpClient3")), scope.get<GoogleFitPreferences>(), scope.get<CortexUtils>(), scope.get<CortexParser>(), scope.get<AxonUtils2>())
    }
}
