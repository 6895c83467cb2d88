package com.lorvirix.axon

import com.lorvirix.axon.cs.PatientDataDelegate
import com.lorvirix.axon.delegates.AccountDelegate
import com.lorvirix.axon.delegates.ConsentDelegate
import com.lorvirix.axon.delegates.LocalizationDelegate
import com.lorvirix.axon.delegates.StudyDelegate
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.model.AxonConfig
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.model.Fault

/**
 * Single entry point of the SDK. It combines the study, account, consent, localization and
 * patient-data delegates, so an implementation must provide all of them as well as the members
 * below.
 */
interface MdAxon : StudyDelegate, AccountDelegate, ConsentDelegate, LocalizationDelegate, PatientDataDelegate {

    companion object {

        /**
         * A notification that is posted when the authentication entity changes.
         */
        const val NotificationAuthEntityChanged = "kAuthEntityChangedNotification"
    }

    /**
     * Property that holds the cortex client instance.
     */
    val cortex: MdCortex

    /**
     * Property that holds Axon instance initialization status.
     */
    fun isInitialized(): Boolean

    /**
     * Property that holds UserTaskManager object.
     */
    val taskManager: UserTaskManager

    /**
     * Function used to initialize the SDK.
     *
     * @param config The axon configuration object.
     *
     * @return A Fault object or NULL if no error occurred.
     */
    suspend fun initialize(config: AxonConfig): Fault?
}
