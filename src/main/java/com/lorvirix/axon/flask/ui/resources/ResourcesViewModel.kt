/*
 * Builds the list of rows for a resources screen from the study repository and turns row taps into
 * one-shot events that tell the view what content to open. On creation it maps the cached
 * resources and site, then listens on the notification bus so that a locale change shows progress,
 * refetches the study and, on success, reloads resources through fetchStudyResources. That method
 * hides progress and either remaps the rows or posts a localized error. Each row's click handler
 * calls selectedResource, which sets the title and posts exactly one content event, and then
 * showResource fires.
 */
package com.lorvirix.axon.flask.ui.resources

import android.app.Application
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.FileUtils
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.Site
import com.lorvirix.cortex.event.NotificationBus
import kotlinx.coroutines.launch

class ResourcesViewModel(
        private val context: Application,
        private val studyRepository: StudyRepository,
        private val fileUtils: FileUtils,
        private val preferences: PatientAppPreferences,
        private val notificationBus: NotificationBus,
) : AndroidViewModel(context) {

    val resourcesDownloadFailure = MutableLiveData<String>()
    /**
     * Carries the whole rebuilt row list, with the site row first when it is shown.
     */
    val resourcesDownloadSuccess = MutableLiveData<List<ResourceRow>>()
    val showProgress = SingleLiveEvent<String>()
    val hideProgress = SingleLiveEvent<Unit>()
    val resourceTitle = MutableLiveData<String>()
    /**
     * For each selection, selectedResource posts exactly one of these four events, carrying the
     * link or content the view should render.
     */
    val webResourceType = SingleLiveEvent<String>()
    val twitterResourceType = SingleLiveEvent<String>()
    val htmlResourceType = SingleLiveEvent<String>()
    val textResourceType = SingleLiveEvent<String>()
    val showResource = SingleLiveEvent<Unit>()
    val showSiteInfo = SingleLiveEvent<Unit>()
    val siteInfo = MutableLiveData<Site>()

    init {
        mapStudyResources(studyRepository.studyResources)
        // The site is set only here, so a later locale reload does not update it.
        siteInfo.value = studyRepository.studySubjectInfo?.site
        // Reload the study and its resources whenever the locale changes
        viewModelScope.launch {
            notificationBus.listen { event ->
                if (event.code == "LOCALE_CHANGE") {
                    showProgress.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.your_study_is_loading))
                    val result = studyRepository.fetchStudy()
                    if (result is AxonResult.Success) {
                        // On success, progress stays up until fetchStudyResources hides it after
                        // the resources request finishes.
                        fetchStudyResources()
                    } else {
                        // On failure the resources are not reloaded, so only the progress is
                        // dismissed and the current rows stay.
                        hideProgress.postValue(Unit)
                    }
                }
            }
        }
    }

    private fun getLocalizedString(@StringRes stringRes: Int): String {
        return context.getLocalizedString(preferences.preferredLocale, stringRes)
    }

    /**
     * Builds a fresh list each call, replacing the previous rows rather than appending to them; a
     * null list yields only the site row, or no rows at all.
     */
    private fun mapStudyResources(resources: List<Resource>?) {
        val rows = ArrayList<ResourceRow>()

        //determine if we have a site
        val showSiteInfo = studyRepository.study?.displayConfig?.showSiteInformation == true && studyRepository.studySubjectInfo?.site != null

        // The site row needs both the study's display flag and a non-null site; for example, the
        // flag set to true with no site gives no row.
        if (showSiteInfo) {
            rows.add(
                ResourceRow(
                    getLocalizedString(R.string.fragment_resources_site_info),
                    getLocalizedString(R.string.fragment_resources_site_info_view_details),
                    R.drawable.ic_business,
                ) {
                    // Uses value rather than postValue, so this handler must run on the main
                    // thread.
                    this.showSiteInfo.value = Unit
                }
            )
        }

        resources?.let {
            rows.addAll(
                it.map { resource ->
                    ResourceRow(
                        title = resource.title!!,
                        imgRes = R.drawable.ic_document,
                        resource = resource
                    ) { clicked ->
                        selectedResource(clicked!!)
                        showResource.value = Unit
                    }
                }
            )
        }

        // postValue lets this run both from init and from the fetch coroutine.
        resourcesDownloadSuccess.postValue(rows)
    }

    private fun selectedResource(resource: Resource) {
        this.resourceTitle.value = resource.title
        // A non-empty web link takes precedence: a resource with both a link and HTML content
        // opens as web.
        if (!resource.webLink.isNullOrEmpty()) {
            this.webResourceType.postValue(resource.webLink)
        } else if (resource.isHtml) {
            // HTML that loads the Twitter widget script goes to its own event instead of the
            // generic HTML one. HTML with null or empty content shows an empty page.
            if (resource.content?.contains("platform.twitter.com/widgets.js") == true) {
                this.twitterResourceType.postValue(resource.content)
            } else {
                this.htmlResourceType.postValue(resource.content.orEmpty())
            }
        } else {
            this.textResourceType.postValue(resource.content)
        }
    }

    fun fetchStudyResources() {
        viewModelScope.launch {
            val response = studyRepository.fetchStudyResources()
            // Progress is hidden before the result is checked, so it closes on both success and
            // failure.
            hideProgress.postValue(Unit)
            if (response.success) {
                mapStudyResources(response.resources)
            } else {
                resourcesDownloadFailure.postValue(context.getLocalizedString(preferences.preferredLocale, R.string.fragment_resources_refresh_error_text))
            }
        }
    }

    fun getAssetsDirectory(): String {
        return fileUtils.getAssetsDirectoryPath(context)
    }

    fun getStudyConfiguration(): StudyConfiguration {
        // Throws IllegalStateException when the repository holds no configuration.
        return studyRepository.studyConfiguration
                ?: throw IllegalStateException("studyConfiguration cannot be null.")
    }
}
