/*
 * Assembles the central MdAxon as an Axon from the application, the session info, the cortex API,
 * the task manager and five delegates, all resolved from the Koin scope.
 */
package com.lorvirix.axon.di

import android.app.Application
import com.lorvirix.axon.Axon
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.cs.PatientDataDelegate
import com.lorvirix.axon.delegates.AccountDelegate
import com.lorvirix.axon.delegates.ConsentDelegate
import com.lorvirix.axon.delegates.LocalizationDelegate
import com.lorvirix.axon.delegates.StudyDelegate
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.cortex.api.MdCortex
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AxonFactory : ((Scope, DefinitionParameters) -> MdAxon) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): MdAxon {
        return Axon(
                scope.get(Application::class),
                scope.get<AxonSessionInfo>(),
                scope.get<MdCortex>(),
                scope.get<UserTaskManager>(),
                scope.get<StudyDelegate>(),
                scope.get<AccountDelegate>(),
                scope.get<ConsentDelegate>(),
                scope.get<LocalizationDelegate>(),
                scope.get<PatientDataDelegate>()
        )
    }
}
