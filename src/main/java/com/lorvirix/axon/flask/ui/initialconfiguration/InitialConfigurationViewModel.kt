/*
 * Runs the app's first-run setup as a state machine whose current state lives in
 * AppConfigStateRepository.currentState. onCreate links configStateMediator to that LiveData, and
 * every emitted state goes through onStateChanged. That method saves the state's ordinal, posts a
 * progress text, and then either starts work in viewModelScope or posts a one-shot navigation
 * event for the screen. Most of that work ends in a repository transition such as
 * storedConfigurationFound, axonInitialized, studyLoaded or error, which emits the next state and
 * closes the loop. Connection settings are passed between steps through the preference keys
 * base_url, client_org, client_key and study_id.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.FlaskApplication
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.repositories.LocalizationRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.AxonConfig
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.model.Fault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * context is the Application handed to AndroidViewModel, and getString also uses it to resolve
 * texts in the user's preferred locale.
 */
class InitialConfigurationViewModel(
    private val context: Application,
    private val axon: MdAxon,
    private val configStateRepository: AppConfigStateRepository,
    private val studyRepository: StudyRepository,
    private val userRepository: UserRepository,
    private val preferences: PatientAppPreferences,
    private val localizationRepository: LocalizationRepository
) : AndroidViewModel(context) {

    //mediators
    val configStateMediator = MediatorLiveData<ConfigState>()
    val resourcesMediator = MediatorLiveData<Study>()
    val studyMediator = MediatorLiveData<Study>()

    /**
     * Navigation events for the screen. Each is posted with Unit when onStateChanged reaches the
     * matching state, and postValue lets them be raised from coroutine threads.
     */
    val launchEnvPicker = SingleLiveEvent<Unit>()
    val launchVerification = SingleLiveEvent<Unit>()
    val joinStudy = SingleLiveEvent<Unit>()
    val launchLogin = SingleLiveEvent<Unit>()
    val launchWelcome = SingleLiveEvent<Unit>()
    val launchLanguageSelection = SingleLiveEvent<Unit>()
    val closeInitialFlow = SingleLiveEvent<Unit>()

    val message = SingleLiveEvent<String>()
    /**
     * The error event is passed to configStateRepository.error and to localizationRepository as
     * the channel for failure texts. showProgress carries the label of the step in progress.
     */
    val error = SingleLiveEvent<String>()
    val showProgress = SingleLiveEvent<String>()
    val hideProgress = SingleLiveEvent<Unit>()

    /**
     * Reads through to the repository on every access, so it returns whatever the repository holds
     * at that moment.
     */
    val studyConfiguration: StudyConfiguration?
        get() = studyRepository.studyConfiguration

    /**
     * Invitation token from setInviteToken or a new intent. While it is non-null, onCreate
     * forwards it instead of initialising, and choosePreferredLocale clears it once it has handed
     * it on.
     */
    private var token: String? = null

    //the state to return when retry is called
    private var retryState = ConfigState.INITIAL_LOAD

    /**
     * Assigned only when fetchStudy succeeds in fetchStudyInformation, so reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var study: Study

    fun onCreate() {
        // Removing the source first keeps repeated onCreate calls from adding the same LiveData
        // with a new Observer lambda, which MediatorLiveData rejects with
        // IllegalArgumentException.
        configStateMediator.removeSource(configStateRepository.currentState)
        // Each state is mirrored for the UI and also dispatched to onStateChanged. The mediator
        // only forwards states while it has an active observer.
        configStateMediator.addSource(configStateRepository.currentState, Observer {
            configStateMediator.value = it
            onStateChanged(it)
        })


        Log.d(TAG, "::: init config state ${configStateRepository.currentState.value}")

        // When a token is pending, the repository gets it together with the current state and
        // retryState, and the method returns early, so init is skipped even if no state exists
        // yet.
        token?.apply {
            viewModelScope.launch {
                configStateRepository.invitationTokenReceived(configStateRepository.currentState.value, retryState, token!!)
            }
            return
        }

        // init runs only when no state has been emitted, so a flow already in progress resumes
        // from its current state instead of starting over.
        if (configStateRepository.currentState.value == null) {
            configStateRepository.init()
        }
    }

    /**
     * Maps each state to one step. A null state, for example after CLOSING_APP, falls through to
     * else and does nothing.
     */
    @VisibleForTesting
    fun onStateChanged(value: ConfigState?) {

        Log.d(TAG, "onStateChanged: $value")

        // The ordinal is saved before the step runs, so the record holds the step even if its work
        // fails. Stored values depend on ConfigState's declaration order, so reordering the enum
        // changes what saved numbers mean.
        value?.run { preferences.lastInitialConfigurationState = value.ordinal }

        when (value) {
            ConfigState.INITIAL_LOAD -> {
                showProgress(getString(R.string.initial_config_state_initial_load))
                initialLoad(preferences)
            }
            ConfigState.LOAD_CONFIG_FROM_MANIFEST -> {
                showProgress(getString(R.string.initial_config_state_load_mainfest_config))
                // Reads four lorvirix.* meta-data entries. Any missing one comes back null, and
                // saveManifestConfig then reports an error instead of saving.
                val config = loadConfigFromManifest()

                val baseUrl = config.getString("lorvirix.BaseUrl")
                val clientKey = config.getString("lorvirix.ClientKey")
                val organization = config.getString("lorvirix.Organization")
                val studyId = config.getString("lorvirix.StudyId")

                saveManifestConfig(preferences, baseUrl, organization, clientKey, studyId)
            }

            ConfigState.ENV_PICKER -> {
                showProgress(
                    getString(R.string.initial_config_state_environment_picker)
                )
                launchEnvPicker.postValue(Unit)
            }

            ConfigState.AXON_INITIALIZATION -> {
                // Reads back the keys written by saveEnvironmentConfigurationToPreferences.
                // preferred_locale is optional; the other four are checked inside initializeAxon.
                showProgress(getString(R.string.initial_config_state_axon_initialization))
                initializeAxon(
                    preferences.get("base_url"),
                    preferences.get("client_org"),
                    preferences.get("client_key"),
                    preferences.get("study_id"),
                    preferences.get("preferred_locale")
                )
            }

            // Both states run the same download. studyLoaded receives the current state, so the
            // repository can choose the next state based on which one triggered it.
            ConfigState.STUDY_DOWNLOAD, ConfigState.STUDY_DOWNLOAD_LANGUAGE -> {
                showProgress(getString(R.string.initial_config_state_study_download))
                fetchStudyInformation()
            }

            ConfigState.CHOOSE_PREFERRED_LOCALE -> {
                showProgress(
                    getString(R.string.initial_config_state_choose_preferred_locale)
                )
                choosePreferredLocale()
            }

            ConfigState.MANUALLY_PREFERRED_LOCALE -> {
                showProgress(getString(R.string.initial_config_state_choose_preferred_locale_manually))
                launchLanguageSelection.postValue(Unit)
            }

            ConfigState.ACCOUNT_VERIFICATION -> {
                showProgress(
                    getString(R.string.initial_config_state_account_verification)
                )
                launchVerification.postValue(Unit)
            }

            ConfigState.STUDY_CONFIGURATION -> {
                showProgress(
                    getString(R.string.initial_config_state_study_configuration)
                )

                configureStudy()
            }

            ConfigState.PUBLIC_IMAGES_DOWNLOAD -> {
                showProgress(
                    getString(R.string.initial_config_state_public_images_download)
                )

                downloadPublicImages()
            }

            ConfigState.WELCOME_SCREEN -> {
                // The welcome screen appears only for a user who is neither logged in nor has
                // joined. Anyone else goes straight to joinStudy.
                if (!userRepository.isUserLoggedIn() && !userRepository.hasJoinedStudy()) {
                    showProgress(getString(R.string.initial_config_state_welcome_screen))
                    launchWelcome.postValue(Unit)
                } else {
                    configStateRepository.joinStudy()
                }
            }

            ConfigState.CONFIGURATION_DONE_JOIN_STUDY -> {
                showProgress(getString(R.string.initial_config_state_done_join_study))
                // Marking the user as joined before navigating means a later WELCOME_SCREEN pass
                // skips the welcome screen.
                userRepository.hasJoinedStudy(true)
                joinStudy.postValue(Unit)
            }

            ConfigState.CONFIGURATION_DONE_LOGIN -> {
                if (userRepository.isUserLoggedIn()) {
                    configStateRepository.joinStudy()
                } else {
                    showProgress(
                        getString(R.string.initial_config_state_done_login)
                    )
                    launchLogin.postValue(Unit)
                }
            }

            // ERROR takes no step of its own. The flow waits until the screen calls retry or
            // restartFlow.
            ConfigState.ERROR -> {
            }

            ConfigState.CLOSING_APP -> {
                // Clearing the state before closing means the next onCreate sees null and calls
                // init, so the flow starts from the beginning.
                configStateRepository.currentState.value = null
                closeInitialFlow.postValue(Unit)
            }

            // Unlike STUDY_DOWNLOAD, this refresh makes no state transition, so the flow stays in
            // REFRESH_STUDY_INFO.
            ConfigState.REFRESH_STUDY_INFO -> {
                showProgress(
                    getString(R.string.initial_config_state_study_download)
                )

                downloadStudyInformation()
            }

            else -> {
            }
        }
    }

    private fun fetchStudyInformation() {
        viewModelScope.launch {
            when (val result = studyRepository.fetchStudy()) {
                is AxonResult.Success -> {
                    study = result.data
                    configStateRepository.studyLoaded(configStateRepository.currentState.value)
                    showProgress(getString(R.string.initial_config_event_study_loaded))
                }
                is AxonResult.Error -> {
                    // getLocalizedError turns the fault into a display text, and the repository
                    // receives both that text and the error event.
                    configStateRepository.error(error, getLocalizedError(result.fault))
                }
            }
        }
    }

    private fun choosePreferredLocale() {
        viewModelScope.launch {
            // The token may be null here. The error event is passed so that locale processing can
            // report its own failures.
            localizationRepository.processStudyLocales(token, error)
            // Handed on to the SDK: a later return to this flow must not report it again.
            token = null
        }
    }

    private fun configureStudy() {
        viewModelScope.launch {

            // Both branches below post the same text and call studyConfigured, so the flow
            // continues whether or not resources were fetched.
            val result = studyRepository.fetchStudyResources()
            when {
                result.success -> {
                    showProgress(getString(R.string.initial_config_state_study_resources_downloaded))
                    configStateRepository.studyConfigured()
                }
                else -> {
                    showProgress(getString(R.string.initial_config_state_study_resources_downloaded))
                    configStateRepository.studyConfigured()
                }
            }
        }
    }

    private fun downloadPublicImages() {
        viewModelScope.launch {

            showProgress(getString(R.string.initial_config_state_public_image_download))

            // fetchAssets gives a Boolean. true advances the flow with publicImagesDownloaded, and
            // false reports an error; the two when branches cover both values.
            val result = studyRepository.fetchAssets()

            when {
                result -> {
                    configStateRepository.publicImagesDownloaded()
                }
                (!result) -> {
                    configStateRepository.error(error, getString(R.string.initial_config_error_downloading_public_images))
                }
            }
        }
    }

    private fun downloadStudyInformation() {
        viewModelScope.launch {
            // The fetch result is not used: the study field is not updated and no transition is
            // made, and site-language processing follows whatever the outcome.
            studyRepository.fetchStudy()
            localizationRepository.processSiteLanguage()
        }
    }

    /**
     * All four values must be present to go on. For example, a stored base_url and client_org with
     * no client_key leads to storedConfigurationMissing(false).
     */
    private fun initialLoad(prefs: PatientAppPreferences) {
        with(prefs) {
            val baseUrl = get("base_url")
            val clientOrg = get("client_org")
            val clientKey = get("client_key")
            val studyId = get("study_id")

            if (baseUrl != null && clientOrg != null && clientKey != null && studyId != null) {
                configStateRepository.storedConfigurationFound()
            } else {
                configStateRepository.storedConfigurationMissing(false)
            }
        }
    }

    private fun initializeAxon(
        baseUrl: String?, clientOrg: String?, clientKey: String?, studyId: String?,
        preferredLocale: String?
    ) {

        Log.d(
            TAG,
            "Values for Config: baseUrl: $baseUrl\nclientOrg: $clientOrg\nclientKey: $clientKey\nstudyId: $studyId\npreferredLocale: $preferredLocale"
        )

        // The config is built only when all four settings exist; otherwise an error is reported
        // without launching any work.
        if (baseUrl != null && clientOrg != null && clientKey != null && studyId != null) {
            val config =
                AxonConfig.Builder().studyId(studyId).baseUrl(baseUrl).orgName(clientOrg)
                    .clientKey(clientKey).build()
            // The locale is set only when one is stored; otherwise the value from the built config
            // is left as it is.
            preferredLocale?.run { config.preferredLocale = preferredLocale }
            // A null fault from initialize means success. The FCM listener is only registered and
            // not awaited, so axonInitialized fires at once and fcmRegid may be set later, or
            // never if the lookup fails.
            viewModelScope.launch(Dispatchers.IO) {
                val fault = axon.initialize(config)
                if (fault == null) {
                    axon.taskManager.setIncludeNonSucceededEligibilityAndConsentTasksInResults(true)
                    FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener(
                        object : OnSuccessListener<InstanceIdResult> {
                            override fun onSuccess(instanceIdResult: InstanceIdResult) {
                                Log.d(TAG, "*** FCM TOKEN received")
                                axon.cortex.fcmRegid = instanceIdResult.getToken()
                            }
                        })
                    configStateRepository.axonInitialized()
                } else {
                    configStateRepository.error(error, getLocalizedError(fault))
                }
            }
        } else {
            configStateRepository.error(
                error,
                getString(R.string.initial_config_error_retrieving_configuration)
            )
        }
    }

    /**
     * The result may be null when neither the SDK nor the fault supplies a message. A null fault
     * skips the kUnknownHost branch.
     */
    internal fun getLocalizedError(fault: Fault?): String? {
        // A call made without a network connection fails with kUnknownHost; show the no-network message for it.
        return if (fault?.code == "kUnknownHost") {
            getString(R.string.main_no_network)
        } else {
            axon.getLocalizedError(fault, preferences.preferredLocale) ?: fault?.message
        }
    }

    /**
     * Texts are resolved in the stored preferred locale, not the device locale, so progress and
     * error texts follow the user's chosen language.
     */
    private fun getString(resourceId: Int): String {
        return context.getLocalizedString(
            preferences.preferredLocale,
            resourceId
        )
    }

    /**
     * Supplies the lorvirix.* meta-data entries that LOAD_CONFIG_FROM_MANIFEST reads.
     */
    private fun loadConfigFromManifest(): Bundle {
        // PackageManager.GET_META_DATA must be passed for ApplicationInfo.metaData to be filled
        // in.
        val appInfo = getApplication<FlaskApplication>().packageManager.getApplicationInfo(
            getApplication<FlaskApplication>().packageName,
            PackageManager.GET_META_DATA
        )
        return appInfo.metaData
    }

    /**
     * The parameter order puts clientKey before clientOrg, which differs from saveManifestConfig.
     * Positional callers must keep this order or the two values are swapped in storage.
     */
    private fun saveEnvironmentConfigurationToPreferences(
        preferences: PatientAppPreferences,
        baseUrl: String,
        clientKey: String,
        clientOrg: String,
        studyId: String
    ) {
        preferences.set("base_url", baseUrl)
        preferences.set("client_key", clientKey)
        preferences.set("client_org", clientOrg)
        preferences.set("study_id", studyId)
    }

    private fun saveManifestConfig(
        preferences: PatientAppPreferences,
        manifestBaseUrl: String?,
        manifestOrganization: String?,
        manifestClientKey: String?,
        manifestStudyId: String?
    ) {
        // All four manifest values are required. If any one is null, nothing is written, so
        // earlier stored values stay in place.
        if (manifestBaseUrl != null && manifestOrganization != null && manifestClientKey != null && manifestStudyId != null) {
            saveEnvironmentConfigurationToPreferences(
                preferences,
                manifestBaseUrl,
                manifestClientKey,
                manifestOrganization,
                manifestStudyId
            )

            // Uses the same transition as a successful initialLoad, so the flow continues as if
            // the settings had been found in preferences.
            configStateRepository.storedConfigurationFound()
        } else {
            configStateRepository.error(
                error,
                getString(R.string.initial_config_error_unable_to_load_config)
            )
        }
    }

    private fun showProgress(message: String) {
        showProgress.postValue(message)
    }

    companion object {
        const val TAG = "InitialConfig"
    }

    //public methods
    fun retrieveAndSaveEnvironmentPickerConfig(data: Intent) {

        // Reads the result Intent from the environment picker. As in saveManifestConfig, all four
        // extras must be present or nothing is saved and an error is reported.
        val baseUrl = data.getStringExtra("BASE_URL_EXTRA")
        val clientKey = data.getStringExtra("CLIENT_KEY_EXTRA")
        val clientOrg = data.getStringExtra("ORGANIZATION_EXTRA")
        val studyId = data.getStringExtra("STUDY_EXTRA")

        if (baseUrl != null && clientKey != null && clientOrg != null && studyId != null) {
            saveEnvironmentConfigurationToPreferences(
                preferences = preferences,
                baseUrl = baseUrl,
                clientKey = clientKey,
                clientOrg = clientOrg,
                studyId = studyId
            )
            // This is a separate transition from storedConfigurationFound, so the repository can
            // tell settings chosen in the picker from stored or manifest ones.
            configStateRepository.storedConfigurationReadFromEnvPicker()
        } else {
            configStateRepository.error(
                error,
                getString(R.string.initial_config_error_cannot_retrieve_configuration)
            )
        }
    }

    fun retry() {
        // retryState starts as INITIAL_LOAD and is never reassigned in this class, so retry always
        // restarts the flow at INITIAL_LOAD.
        configStateRepository.setState(retryState)
    }

    fun setInviteToken(token:String) {
        // This only stores the token. It takes effect on the next onCreate, or when
        // choosePreferredLocale passes it to locale processing.
        this.token = token
    }

    /**
     * Forwards the token at once and also keeps it, so a later onCreate forwards it again until
     * choosePreferredLocale clears it.
     */
    fun invitationTokenReceivedFromNewIntent(token: String) {
      setInviteToken(token)
      viewModelScope.launch {
          configStateRepository.invitationTokenReceived(
              configStateRepository.currentState.value,
              retryState,
              token)
      }
    }

    fun restartFlow() {
        // Unlike onCreate, this calls init whatever the current state is, which restarts a flow
        // already in progress.
        configStateRepository.init()
    }
}
