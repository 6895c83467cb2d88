/*
 * Downloads the files a study needs through the Cortex client, stores them on the device, and
 * builds the resource and information lists from the study's document properties. Each download is
 * registered in a map keyed by file name and counted in requestCount, then marked successful or
 * failed when its result arrives. processResources and retryInternal each hold one extra count for
 * their round, so the round is judged once in finishRound after every fetch has run. A round with
 * failures is fetched again, up to a retry limit, unless every download failed and there were at
 * least FAIL_NET_COUNT of them. The failures left over are then published in failedResources.
 */
package com.lorvirix.axon.flask.resourcesmanager

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log

import com.lorvirix.axon.flask.exceptions.FileStorageException
import com.lorvirix.axon.flask.models.Resource
import com.lorvirix.axon.flask.models.StudyConfiguration
import com.lorvirix.axon.flask.utils.FileUtils
import com.lorvirix.axon.managers.network.NetworkConnectivityManager
import com.lorvirix.axon.model.study.Study
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.contextobjects.BooleanPropertyInstance
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance
import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ResourcesManagerImpl(
    private val context: Context,
    private val cortex: MdCortex,
    private val notificationBus: NotificationBus,
    private val fileUtils: FileUtils,
    private val networkConnectivityManager: NetworkConnectivityManager
) : ResourcesManager {

    /**
     * MAX_RETRY_COUNT bounds the retryInternal calls per processResources run. FAIL_NET_COUNT is
     * the smallest number of downloads for which a round where all of them failed is published as
     * failed instead of retried.
     */
    companion object {
        const val MAX_RETRY_COUNT = 3
        const val FAIL_NET_COUNT = 3
        const val TAG = "ResourcesManagerImpl"
    }

    /**
     * Replaced with a new StudyConfiguration on every processResources, even when the study has no
     * c_configuration, and set back to null only by reset.
     */
    override var studyConfiguration: StudyConfiguration? = null
        private set
    override val studyResources = mutableListOf<Resource>()
    override val studyInformation = mutableListOf<Resource>()
    /**
     * Stays null until a round gives up, then holds the items still marked unsuccessful;
     * processResources sets it back to null.
     */
    override var failedResources: List<DownloadItem>? = null
        private set

    /**
     * Counts outstanding downloads plus one guard count held by the running round; reaching zero
     * means nothing is left to wait for.
     */
    private val requestCount = AtomicInteger(0)
    /**
     * totalRequestCount and totalFailCount cover the current round only and are compared in the
     * total-failure rule, so resetCounters clears them together.
     */
    private var totalRequestCount = 0
    private var totalFailCount = 0
    /**
     * Counts retryInternal calls since processResources started; resetCounters leaves it alone, so
     * the limit spans every retry round.
     */
    private var retryCount = 0
    /**
     * Keyed by file name, so a second download under the same name replaces the first entry while
     * still adding to both counters.
     */
    private val fileToItemMap = ConcurrentHashMap<String, DownloadItem>()

    /**
     * Registers the asset, downloads it and records the outcome before saving; if saving throws
     * FileStorageException the error is only logged and the item stays marked successful, so it is
     * not retried.
     */
    suspend fun fetchAsset(assetFilePropertyInstance: FilePropertyInstance, filename: String) {
        addDownloadItem(DownloadItemType.Asset, assetFilePropertyInstance, filename)
        val filePath = assetFilePropertyInstance.value.path

        when (val result = cortex.downloadFileAtPath(filePath)) {
            is CortexResult.Success -> {
                onSuccessDownloadItem(filename)
                try {
                    fileUtils.saveAssetToDevice(context, filename, result.data)
                } catch (e: FileStorageException) {
                    Log.e(TAG, "Unexpected exception while fetching asset", e)
                }
            }
            is CortexResult.Error -> {
                onFailDownloadItem(filename)
            }
            null -> {}
        }
    }

    /**
     * Same flow as fetchAsset for the consent PDF; listeners get consent_file_download_complete
     * only after the file was saved without a storage error.
     */
    suspend fun fetchConsentPdf(pdfFilePropertyInstance: FilePropertyInstance, filename: String) {
        addDownloadItem(DownloadItemType.ConsentPdf, pdfFilePropertyInstance, filename)
        val filePath = pdfFilePropertyInstance.value.path

        when (val result = cortex.downloadFileAtPath(filePath)) {
            is CortexResult.Success -> {
                onSuccessDownloadItem(filename)
                try {
                    fileUtils.savePdfToDevice(context, filename, result.data)
                    notificationBus.broadcast("consent_file_download_complete")
                } catch (e: FileStorageException) {
                    e.printStackTrace()
                }
            }
            is CortexResult.Error -> {
                onFailDownloadItem(filename)
                Log.e(TAG, "on getConsentPdf Fault(): " + result.fault?.message)
            }
            null -> {}
        }
    }

    /**
     * Only the names studyLogo.png and orgLogo.png register an item, and that choice fixes the
     * logo type a retry uses. The stream is decoded with BitmapFactory and saved, then a broadcast
     * named after the logo tells listeners it is ready.
     */
    suspend fun fetchLogoImage(logoFilePropertyInstance: FilePropertyInstance, filename: String?) {
        if (filename != null) {
            if (filename.equals("studyLogo.png")) {
                addDownloadItem(DownloadItemType.StudyLogo, logoFilePropertyInstance, filename)
            } else if (filename.equals("orgLogo.png")) {
                addDownloadItem(DownloadItemType.OrganizationLogo, logoFilePropertyInstance, filename)
            }
        }

        val filePath = logoFilePropertyInstance.value.path
        when (val result = cortex.downloadFileAtPath(filePath)) {
            is CortexResult.Success -> {
                // without a file name the logo cannot be stored
                if (filename != null) {
                    onSuccessDownloadItem(filename)
                    try {
                        val imageStream = result.data
                        val logoAsset = BitmapFactory.decodeStream(imageStream)

                        fileUtils.saveLogoToDevice(context, filename, logoAsset)
                        if (filename.equals("studyLogo.png")) {
                            notificationBus.broadcast("study_logo_download_complete")
                        } else if (filename.equals("orgLogo.png")) {
                            notificationBus.broadcast("org_logo_download_complete")
                        }
                    } catch (e: FileStorageException) {
                        Log.e(TAG, "Unexpected exception while fetching logo asset", e)
                    }
                }
            }

            is CortexResult.Error -> {
                onFailDownloadItem(filename)
                Log.e(TAG, "on getLogoImage Fault(): " + result.fault?.message)
            }
            null -> {}
        }
    }

    /**
     * Builds one Resource per document property instance and downloads any c_assets files and the
     * optional icon along the way; a null list gives an empty list and no downloads. _id and
     * c_title must be string properties, otherwise the casts throw and the whole call fails.
     */
    suspend fun initializeResources(propertiesList: List<DocumentPropertyInstance>?): List<Resource> {
        val resources = mutableListOf<Resource>()

        if (propertiesList == null) {
            return resources
        }

        for (propertyInstance in propertiesList) {
            val properties = propertyInstance.value

            // assets
            val assets = properties["c_assets"]?.value?.let { value ->
                if (value !is List<*>) {
                    // A c_assets value that is not a list aborts the call; an empty list means no
                    // downloads, and a list with any item that is not a FilePropertyInstance
                    // throws before any asset is fetched.
                    throw RuntimeException("Cannot cast $value as a List")
                }
                if (value.isEmpty()) {
                    emptyList<FilePropertyInstance>()
                } else {
                    if (!value.all { item -> item is FilePropertyInstance }) {
                        throw ClassCastException("Cannot convert items to type ${FilePropertyInstance::class}")
                    }
                    @Suppress("UNCHECKED_CAST")
                    value as List<FilePropertyInstance>
                }
            }
            assets?.forEach {
                val filename = it.value.filename
                fetchAsset(it, filename)
            }

            // resource
            val resource = Resource(
                (properties["_id"] as StringPropertyInstance).value,
                (properties["c_title"] as StringPropertyInstance).value)

            properties["c_content"]?.let {
                resource.content = (it as StringPropertyInstance).value
            }
            properties["c_web_link"]?.let {
                resource.webLink = (it as StringPropertyInstance).value
            }
            properties["c_icon"]?.let {
                val filePropertyInstance = it as FilePropertyInstance
                // The resource id is put in front of the icon's file name so icons with the same
                // name in different resources get different map keys and files, e.g. id abc and
                // icon.png give abc_icon.png; the same name is stored in iconName.
                val fileName = "${(properties["_id"] as StringPropertyInstance).value}_${filePropertyInstance.value.filename}"
                fetchAsset(filePropertyInstance, fileName)
                resource.iconName = fileName
            }
            properties["c_content_is_html"]?.let {
                resource.isHTML = (it as BooleanPropertyInstance).value
            }

            // add
            resources.add(resource)
        }

        return resources
    }

    /**
     * Starts a new round; the guard increment keeps requestCount above zero while the resource,
     * information and configuration downloads are queued, and finishRound releases it and judges
     * the round.
     */
    override suspend fun processResources(study: Study) {
        // Clears the tallies, retries and failures of any earlier run so that the fail-count rule
        // judges only the downloads started here.
        resetCounters()
        requestCount.incrementAndGet()
        retryCount = 0
        failedResources = null

        studyResources.clear()
        studyInformation.clear()

        studyResources.addAll(initializeResources(study.resourceSections))
        studyInformation.addAll(initializeResources(study.informationSections))

        // Runs after both lists are built so the logo and consent downloads join the same round
        // before finishRound judges it.
        setStudyConfiguration(study)
        finishRound()
    }

    /**
     * Clears only the study data; the download counters, retryCount and failedResources stay until
     * the next processResources resets them.
     */
    override fun reset() {
        studyConfiguration = null
        studyResources.clear()
        studyInformation.clear()
    }

    suspend fun setStudyConfiguration(study: Study) {
        studyConfiguration = StudyConfiguration(context)
        // Without c_configuration the new configuration stays empty and no logos or consent are
        // fetched.
        if (study.valueForPropertyWithName("c_configuration") == null) {
            return
        }

        @Suppress("UNCHECKED_CAST")
        studyConfiguration?.setConfiguration(study.valueForPropertyWithName("c_configuration") as Map<String, Any>)

        // logos
        studyConfiguration?.studyLogo?.let { studyLogo ->
            fetchLogoImage(studyLogo, "studyLogo.png")
        }
        studyConfiguration?.organizationLogo?.let { orgLogo ->
            fetchLogoImage(orgLogo, "orgLogo.png")
        }

        // With no consent document in the configuration, any consent PDF saved earlier is deleted;
        // a storage error there is only printed.
        if (studyConfiguration?.studyConsent != null) {
            fetchConsentPdf(studyConfiguration?.studyConsent!!, "consent.pdf")
        } else {
            try {
                fileUtils.deleteConsentPDF(context)
            } catch (e: FileStorageException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Registers one download in the map and in both counters; it runs before the download starts
     * so the matching success or failure has a count to release.
     */
    private fun addDownloadItem(
            type: DownloadItemType,
            assetFilePropertyInstance: FilePropertyInstance,
            fileName: String
    ) {
        val item = DownloadItem(type, assetFilePropertyInstance, fileName)
        fileToItemMap[fileName] = item
        requestCount.incrementAndGet()
        totalRequestCount++
    }

    /**
     * Marks the item failed and releases its count; a null or unknown name still adds to
     * totalFailCount.
     */
    suspend fun onFailDownloadItem(fileName: String?) {
        val item = fileToItemMap[fileName]
        item?.successful = false
        totalFailCount++

        val count = requestCount.decrementAndGet()
        // The round is judged here only when this release brings requestCount to zero; while a
        // round still holds its guard count, finishRound makes that decision instead.
        if (count != 0) {
            return
        }

        // 完全失败了
        if (totalFailCount == totalRequestCount && totalRequestCount >= FAIL_NET_COUNT) {
            Log.i(TAG, "DownloadItem notify fail!")
            failedResources = getDownloadItemFailList()
        } else {
            retryInternal()
        }
    }

    /**
     * Marks the item successful and releases its count; at zero it retries only if some other item
     * in the map is still marked failed.
     */
    suspend fun onSuccessDownloadItem(fileName: String) {
        val item = fileToItemMap[fileName]
        item?.successful = true

        val count = requestCount.decrementAndGet()
        if (count != 0) {
            return
        }

        if (anyDownloadItemFail()) {
            retryInternal()
        }
    }

    private fun anyDownloadItemFail(): Boolean {
        val failedItems = fileToItemMap.filterNot { mutableMapEntry -> mutableMapEntry.value.successful }
        return failedItems.isNotEmpty()
    }

    /**
     * Collects the DownloadItem of every map entry still marked unsuccessful; this list is used
     * both for failedResources and for the next retry.
     */
    private fun getDownloadItemFailList(): List<DownloadItem> {
        return fileToItemMap.asSequence().filterNot { mutableMapEntry -> mutableMapEntry.value.successful }.map { mutableMapEntry -> mutableMapEntry.value }.toList()
    }

    /**
     * Releases the round's guard count and judges the round only when no other download is still
     * outstanding.
     */
    private suspend fun finishRound() {
        if (requestCount.decrementAndGet() != 0) {
            return
        }
        // With 3 downloads that all failed, the failures are published without a retry; with 2 of
        // 2 or 1 of 5 failed, retryInternal runs instead.
        if (totalFailCount == totalRequestCount && totalRequestCount >= FAIL_NET_COUNT) {
            Log.i(TAG, "DownloadItem notify fail!")
            failedResources = getDownloadItemFailList()
        } else if (anyDownloadItemFail()) {
            retryInternal()
        }
    }

    /**
     * Clears the per-round tallies and the map but not retryCount or failedResources.
     */
    private fun resetCounters() {
        fileToItemMap.clear()
        requestCount.set(0)
        totalRequestCount = 0
        totalFailCount = 0
    }

    suspend fun retryInternal() {
        // The failed items are read before resetCounters, because that call clears the map they
        // come from.
        val firstFailItems = getDownloadItemFailList()
        // retryCount grows before the check, so with MAX_RETRY_COUNT 3 the first and second calls
        // fetch again and the third publishes the failures; being offline publishes them at once.
        retryCount++
        if (retryCount >= MAX_RETRY_COUNT || !networkConnectivityManager.isConnected()) {
            Log.i(TAG, "DownloadItem retryInternal notify fail!")
            failedResources = firstFailItems
            return;
        }

        resetCounters()
        // Guard count for the retry round, released by the finishRound call below.
        requestCount.incrementAndGet()
        // The round ends after all refetches below and can call retryInternal again until the
        // limit is reached or nothing fails.
        for (item in firstFailItems) {
            // Each item is fetched again by the same method under its original file name, so it is
            // registered again under the same key and type.
            when (item.type) {
                DownloadItemType.Asset -> fetchAsset(item.assetFilePropertyInstance, item.fileName)
                DownloadItemType.ConsentPdf -> fetchConsentPdf(item.assetFilePropertyInstance, item.fileName)
                DownloadItemType.StudyLogo -> fetchLogoImage(item.assetFilePropertyInstance, item.fileName)
                DownloadItemType.OrganizationLogo -> fetchLogoImage(item.assetFilePropertyInstance, item.fileName)
            }
        }
        finishRound()
    }
}
