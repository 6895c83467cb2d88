/*
 * Defines how a study's resources are processed and exposes the resulting configuration, resource
 * lists and failed downloads, all nullable, along with a reset call.
 */
package com.lorvirix.axon.flask.resourcesmanager

import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.model.study.Study

interface ResourcesManager {

    // Getters

    val studyConfiguration: StudyConfiguration?
    val studyResources: List<Resource>?
    val studyInformation: List<Resource>?
    val failedResources: List<DownloadItem>?

    // Methods

    suspend fun processResources(study: Study)
    fun reset()
}
