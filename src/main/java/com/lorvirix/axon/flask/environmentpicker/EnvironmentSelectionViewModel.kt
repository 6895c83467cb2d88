/*
 * Keeps the answers collected by the picker and decides which screen comes next. getFragment
 * lazily creates a single-event stream seeded with the base URL selection screen. Each step
 * callback stores its answer and posts the next NavigationTransaction. The order is base URL (or a
 * custom URL), then organization, then an optional client key, then study. Setting study ends the
 * flow in the activity. getFragment must run before any callback, since those callbacks write to
 * the lateinit stream.
 */
package com.lorvirix.axon.flask.environmentpicker

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.environmentpicker.model.Study
import com.lorvirix.axon.flask.environmentpicker.provideorganization.ProvideOrganizationFragment
import com.lorvirix.axon.flask.environmentpicker.provideorganization.provideclientkey.ProvideClientKeyFragment
import com.lorvirix.axon.flask.environmentpicker.selectbaseurl.SelectBaseUrlFragment
import com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl.ProvideCustomBaseUrlFragment
import com.lorvirix.axon.flask.environmentpicker.selectstudy.SelectStudyFragment

class EnvironmentSelectionViewModel : ViewModel() {
    companion object {
        /**
         * This list entry opens custom URL input instead of being used as a URL.
         */
        val OTHER = "Other"
    }

    lateinit var organization: String
    lateinit var clientKey: String
    /**
     * The activity observes this; any value set here finishes the picker.
     */
    var study: MutableLiveData<Study> = MutableLiveData()
    lateinit var baseUrl: BaseUrl
    private lateinit var navigationTransaction: SingleLiveEvent<NavigationTransaction>

    fun getFragment(): LiveData<NavigationTransaction> {
        // The first observer starts the flow at the base URL selection screen
        if (!::navigationTransaction.isInitialized) {
            navigationTransaction = SingleLiveEvent<NavigationTransaction>().apply {
                value =
                    NavigationTransaction(SelectBaseUrlFragment.newInstance(), EnvironmentSelectionActivity.ADD)
            }
        }
        return navigationTransaction
    }

    fun studySelected(studySelected: Study) {
       study.value = studySelected
    }

    fun baseUrlSelected(selectedBaseUrl: BaseUrl) {
        // Case-sensitive match: "other" would be treated as a real URL.
        if (selectedBaseUrl.name.equals(OTHER)) {
            navigationTransaction.value =
                NavigationTransaction(ProvideCustomBaseUrlFragment.newInstance(),
                    EnvironmentSelectionActivity.PUSH)
        } else {
            // Only set for a real entry; the "Other" path sets it in customBaseUrlProvided
            // instead.
            baseUrl = selectedBaseUrl
            navigationTransaction.value =
                NavigationTransaction(ProvideOrganizationFragment.newInstance(selectedBaseUrl.url),
                    EnvironmentSelectionActivity.PUSH)
        }
    }

    fun clientKeyRetrieved(key: String?, organization: String) {
        this.organization = organization
        // A null or empty key asks the user to enter one. Otherwise the key is kept and the study
        // list opens, reading baseUrl, which an earlier step must have set.
        if (key==null || key.isEmpty()) {
            val fragment = ProvideClientKeyFragment.newInstance(
                this.organization)
            navigationTransaction.value =
                NavigationTransaction(fragment,
                    EnvironmentSelectionActivity.PUSH)
        }else {
            clientKey = key
            val fragment = SelectStudyFragment.newInstance(
                baseUrl.url, clientKey,
                this.organization
            )
            navigationTransaction.value =
                NavigationTransaction(fragment,
                    EnvironmentSelectionActivity.PUSH)
        }
    }

    fun customBaseUrlProvided(selectedBaseUrl: String) {
        // A custom URL gets a fixed display name. REPLACE pops the custom URL screen, so back from
        // the organization screen skips it.
        baseUrl = BaseUrl("Custom Base Url", selectedBaseUrl)
        navigationTransaction.value =
            NavigationTransaction(ProvideOrganizationFragment.newInstance(selectedBaseUrl),
                EnvironmentSelectionActivity.REPLACE)
    }
}
