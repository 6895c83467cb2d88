/*
 * Fetches the signed consent documents of the current account or public user from the Cortex
 * get_signed_docs route and keeps a local copy of each. Both public lookups add a task or study
 * filter and call fetchSignedConsents, which adds the user identity and parses the reply into
 * SignedConsentInfo objects. They then download any document whose file is not yet in the per-user
 * consent directory. File paths are checked with isInsideDirectory, and a name resolving outside
 * that directory is refused. Most failures come back as AxonResult.Error with legacy fault codes
 * rather than as exceptions.
 */
package com.lorvirix.axon.delegates

import android.net.Uri
import android.util.Log
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.utils.asLegacyFault
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.primitives.ObjectId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.Date

class ConsentDelegateImpl(val sessionInfo: AxonSessionInfo,
                          val cortex: MdCortex,
                          val cortexParser: CortexParser,
                          val cortexUtils: CortexUtils): ConsentDelegate {

    companion object {
        const val TAG = "ConsentDelegateImpl"
    }

    /**
     * Returns true only when the file for this name exists and its canonical path lies inside the
     * user's consent directory; it throws if the session has no consent directory path, because
     * both path lookups assert non-null.
     */
    private fun alreadyDownloaded(fileName: String): Boolean {
        val consentDirectoryPath = sessionInfo.getConsentDocumentsPathForCurrentUser()!!
        val file = File(getUriForConsentFile(fileName).path!!)
        return isInsideDirectory(File(consentDirectoryPath), file) && file.exists()
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        // The trailing separator keeps a sibling such as /data/consentsX from matching
        // /data/consents; canonical paths resolve .. and symlinks, so a name like ../x under
        // /data/consents becomes /data/x and fails the prefix test.
        val basePath = directory.canonicalPath.let { if (it.endsWith(File.separator)) it else it + File.separator }
        return file.canonicalPath.startsWith(basePath)
    }

    private fun getSignedConsents(response: Response): List<SignedConsentInfo> {
        val consents = ArrayList<SignedConsentInfo>()

        // A response that fails to parse or has no data field yields an empty list; array entries
        // without a c_file object are skipped.
        cortexParser.parseOkHttpResponse(response)?.let { cortexJson ->
            cortexJson["data"]?.let { data ->
                data.asJsonArray.forEach {
                    it.asJsonObject["c_file"]?.let { file ->

                        val credentialsIssued: Date? = try{
                            // A missing or unparsable created value leaves the issue date null
                            // instead of dropping the consent.
                            cortexParser.dateFromString(it.asJsonObject["created"].asString, DateParseFormat.Long)
                        }catch (e: Exception){
                            Log.d(TAG, "Unable to parse date metadata from signed consent")
                            null
                        }
                        val fileName = file.asJsonObject["filename"].asString
                        val url = file.asJsonObject["url"].asString
                        // localUri is filled only for files already on disk; downloadConsent sets
                        // it later for the rest.
                        val localUri = if (alreadyDownloaded(fileName)) { getUriForConsentFile(fileName) } else { null }
                        consents.add(SignedConsentInfo(fileName, credentialsIssued, url, localUri))
                    }
                }
            }
        }
        return consents
    }

    private fun getUriForConsentFile(fileName: String): Uri {
        val consentDirectoryPath = sessionInfo.getConsentDocumentsPathForCurrentUser()!!
        return Uri.parse("$consentDirectoryPath/$fileName")
    }

    override suspend fun getConsentDocumentForTask(taskId: ObjectId): AxonResult<SignedConsentInfo> {
        val params = JsonObject()
        params.addProperty("c_task", taskId.stringRepresentation())
        // Only the first returned consent document is used
        val fetchResult = fetchSignedConsents(params)
        return when(fetchResult){
            is AxonResult.Error -> {fetchResult}
            is AxonResult.Success -> {
                // An empty result becomes an error with a null fault.
                if(fetchResult.data.isEmpty()){ AxonResult.Error(null) }
                else{
                    fetchResult.data.first().let { consent ->
                        if(alreadyDownloaded(consent.fileName)) {
                            AxonResult.Success(consent)
                        }else{
                            // A missing file is downloaded first; if that fails, its Error is
                            // returned, cast because it carries no data of the success type.
                            when(val downloadResult = downloadConsent(consent)){
                                is AxonResult.Success ->{AxonResult.Success(consent)}
                                is AxonResult.Error -> {downloadResult as AxonResult<SignedConsentInfo>}
                            }
                        }
                    }
                }
            }
        }
    }

    override suspend fun getConsentDocumentsForCurrentStudy(): AxonResult<List<SignedConsentInfo>> {
        if(sessionInfo.studyId.isNullOrEmpty()) {
            return AxonResult.Error("FAULT_NO_STUDY".asLegacyFault())
        }
        val params = JsonObject()
        params.addProperty("c_study", sessionInfo.studyId)
        return when(val fetchResult = fetchSignedConsents(params)){
            is AxonResult.Error -> {fetchResult}
            is AxonResult.Success -> {
                val allConsentDocsDownloaded = ArrayList<SignedConsentInfo>()
                // Documents are handled in server order, and the first failed download returns at
                // once, discarding those already collected; files saved before it stay on disk.
                for (document in fetchResult.data){
                    when{
                        alreadyDownloaded(document.fileName) -> allConsentDocsDownloaded.add(document)
                        else -> when(val downloadResult = downloadConsent(document)){
                            is AxonResult.Success -> allConsentDocsDownloaded.add(document)
                            is AxonResult.Error -> return downloadResult as AxonResult<List<SignedConsentInfo>>
                        }
                    }
                }
                AxonResult.Success(allConsentDocsDownloaded)
            }
        }
    }

    /**
     * this method assumes caller wants to overwrite an existing file
     */
    suspend fun downloadConsent(consent: SignedConsentInfo): AxonResult<Boolean> = withContext(Dispatchers.IO) {
        // The path string is built before the null check, but it is used only after the early
        // return for a null directory.
        val consentDirectoryPath = sessionInfo.getConsentDocumentsPathForCurrentUser()
        val pathForLocalFile = "${consentDirectoryPath}/${consent.fileName}"

        if (consentDirectoryPath == null) return@withContext AxonResult.Error("FAULT_NO_PUBLIC_INFO".asLegacyFault())
        val localFile = File(pathForLocalFile)
        try {
            if (!isInsideDirectory(File(consentDirectoryPath), localFile)) {
                Log.e(TAG, "Consent file name resolves outside the consent directory")
                return@withContext AxonResult.Error("FAULT_FILE_SAVE_ERROR".asLegacyFault())
            }
            // Creates the consent directory and any missing parents on first use.
            when (localFile.parentFile?.exists()){
                true -> {}
                else -> localFile.parentFile?.mkdirs()
            }
            // createNewFile does nothing when the file exists; the FileOutputStream below
            // truncates it, which is how an existing file is overwritten.
            localFile.createNewFile()
            try {
                DataInputStream(URL(consent.url).openStream()).use { inputStream ->
                    val buffer = ByteArray(1024)
                    var numRead: Int

                    FileOutputStream(localFile).use { outputStream ->
                        while (inputStream.read(buffer).also { numRead = it } > 0) {
                            outputStream.write(buffer, 0, numRead)
                        }
                    }
                }
            } catch (e: Exception) {
                // An incomplete file is removed so it is not taken as already downloaded.
                localFile.delete()
                // Rethrown so the outer catch logs it and maps it to FAULT_FILE_SAVE_ERROR.
                throw e
            }
            // Changes the caller's SignedConsentInfo so that the returned consent points to the
            // new local file.
            consent.uri = Uri.parse(pathForLocalFile)
            AxonResult.Success(true)
        }
        catch (e: Exception) {
            Log.e(TAG, "Exception while downloading consent file", e)
            AxonResult.Error("FAULT_FILE_SAVE_ERROR".asLegacyFault())
        }
    }

    /**
     * Writes the identity filter into the caller's JsonObject, preferring the logged-in account id
     * over the public user token, and fails with FAULT_NO_PUBLIC_INFO when neither is available.
     */
    suspend fun fetchSignedConsents(jsonParams: JsonObject): AxonResult<List<SignedConsentInfo>> {

        val cortexAccountId = cortex.currentUser?.id?.stringRepresentation() ?: ""
        val publicUserId = sessionInfo.publicUserToken

        when{
            cortexAccountId.isNotEmpty() -> jsonParams.addProperty("c_account", cortexAccountId)
            !publicUserId.isNullOrEmpty() -> jsonParams.addProperty("c_public_user", publicUserId)
            else -> return AxonResult.Error("FAULT_NO_PUBLIC_INFO".asLegacyFault())
        }

        val parameters = APIParameterFactory.parametersWithCustomParameters(jsonParams)
        val signedConsentRoute = cortexUtils.routeFromComponents("routes", "get_signed_docs")

        return when(val res = cortex.get(signedConsentRoute, parameters)) {
            is CortexResult.Error -> {AxonResult.Error(res.fault)}
            is CortexResult.Success -> {AxonResult.Success(getSignedConsents(res.data))}
        }
    }

}
