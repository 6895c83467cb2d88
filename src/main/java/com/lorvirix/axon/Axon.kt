package com.lorvirix.axon

import android.app.Application
import android.content.pm.PackageManager
import com.lorvirix.axon.cs.PatientData
import com.lorvirix.axon.cs.PatientDataDelegate
import com.lorvirix.axon.delegates.AccountDelegate
import com.lorvirix.axon.delegates.ConsentDelegate
import com.lorvirix.axon.delegates.LocalizationDelegate
import com.lorvirix.axon.delegates.StudyDelegate
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.model.AxonConfig
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.PasswordStrength
import com.lorvirix.axon.model.PublicUser
import com.lorvirix.axon.model.StudySubjectInfo
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * General interface for interacting with the Axon sdk, this file wraps Cortex and handles all of
 * the additional functionality beyond Cortex. Study functions, localization functions, account
 * functions, etc are all in here. For more detailed cortex work use the Cortex SDK.
 */
class Axon(
    private val context: Application,
    private val sessionInfo: AxonSessionInfo,
    override val cortex: MdCortex,
    override val taskManager: UserTaskManager,
    private val studyDelegate: StudyDelegate,
    private val accountDelegate: AccountDelegate,
    private val consentDelegate : ConsentDelegate,
    private val localeDelegate: LocalizationDelegate,
    private val patientDataDelegate: PatientDataDelegate,
) : MdAxon,
    StudyDelegate by studyDelegate,
    AccountDelegate by accountDelegate,
    ConsentDelegate by consentDelegate,
    LocalizationDelegate by localeDelegate,
    PatientDataDelegate by patientDataDelegate {

    companion object {
        /**
         * Shared by every Axon instance; set only after Cortex initializes without a fault and
         * never reset here.
         */
        var initialized = false
    }

    /**
     * Returns the Cortex fault, or null on success; a failed call leaves the flag false.
     */
    override suspend fun initialize(config: AxonConfig): Fault? {
        if (config.studyId == null) {
            // Only when the config has no study id is it read from the manifest meta-data key
            // "lorvirix.StudyId", and the result is written back into the config.
            config.studyId = try {
                val appInfo = context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)

                val bundle = appInfo.metaData
                    ?: return LocalFault.createLocalFault("AxonInitialization", "Please configure the study id", null)
                bundle.getString("lorvirix.StudyId")

            } catch (e: PackageManager.NameNotFoundException) {
                return LocalFault.createLocalFault("AxonInitialization", "Please configure the study id", null)
            }
        }
        // Session study id, account registration and the flag change only when this returns null.
        val cortexFault = cortex.initialize(config.getCortexConfig())
        if (cortexFault == null) {
            this.sessionInfo.studyId = config.studyId
            registerForAccountNotifications()
            // A stored public-user token without a signed-in user is reported as a move from
            // "noAuthEntity" to "publicUser", after registration.
            if (cortex.currentUser == null && publicUserToken.isNullOrEmpty().not()) {
                notifyAccountStatusChange("noAuthEntity", "publicUser")
            }
            initialized = true
        }

        return cortexFault
    }

    override fun isInitialized(): Boolean {
        return initialized
    }
}
