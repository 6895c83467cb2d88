/*
 * Creates a GoogleFitDataReader from the Android context, the core session info and the Google Fit
 * preferences and utilities, all looked up by type in the Koin scope.
 */
package com.lorvirix.axon.di

import android.content.Context
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataReader
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPreferences
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUtils
import com.lorvirix.cortex.model.SessionInfo
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GoogleFitDataReaderFactory : ((Scope, DefinitionParameters) -> GoogleFitDataReader) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): GoogleFitDataReader {
        // SessionInfo here is the cortex model type, a separate lookup key from the
        // AxonSessionInfo that other factories request.
        return GoogleFitDataReader(scope.get<Context>(), scope.get<SessionInfo>(), scope.get<GoogleFitPreferences>(), scope.get<GoogleFitUtils>())
    }
}
