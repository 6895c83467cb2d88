/*
 * Holds client settings, set either directly on the mutable properties or through the nested
 * Builder, and turns them into a CortexConfig through getCortexConfig. The Builder collects values
 * and copies them onto a new instance in build. Any value left unset keeps the Builder default or
 * stays null.
 */
package com.lorvirix.axon.model

import com.lorvirix.cortex.api.LogLevel
import com.lorvirix.cortex.model.CortexConfig

class AxonConfig {
    var studyId: String? = null
    /**
     * This is the default when the class is built directly. Configs made by the Builder start at
     * BASIC instead unless logLevel() is called.
     */
    var logLevel: LogLevel = LogLevel.HEADERS_AND_ARGS
    var baseUrl: String? = null
    var orgName: String? = null
    var clientKey: String? = null
    /**
     * The Builder has no setter for this flag, so built configs leave it false unless it is set on
     * the instance afterwards.
     */
    var enableFileUploadAutoRefreshHeaders: Boolean = false
    var preferredLocale: String? = null
    var checkForContentDownload: Boolean = true

    constructor()

    constructor(
        studyId: String?
    ) {
        this.studyId = studyId
    }

    /**
     * Arguments are passed by position, so their order must match CortexConfig's constructor.
     * studyId is not passed on.
     */
    fun getCortexConfig(): CortexConfig {
        return CortexConfig(
            logLevel,
            baseUrl,
            orgName,
            clientKey,
            checkForContentDownload,
            enableFileUploadAutoRefreshHeaders,
            preferredLocale
        )
    }

    class Builder {
        private var studyId: String? = null
        private var logLevel: LogLevel = LogLevel.BASIC
        private var baseUrl: String? = null
        private var orgName: String? = null
        private var clientKey: String? = null
        private var checkForContentDownload: Boolean = true
        private var preferredLocale: String? = null

        fun studyId(studyId: String) = apply { this.studyId = studyId }
        fun logLevel(logLevel: LogLevel) = apply { this.logLevel = logLevel }
        fun baseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }
        fun orgName(orgName: String) = apply { this.orgName = orgName }
        fun clientKey(clientKey: String) = apply { this.clientKey = clientKey }
        fun checkForContentDownload(checkForContentDownload: Boolean) =
            apply { this.checkForContentDownload = checkForContentDownload }
        fun preferredLocale(preferredLocale: String) = apply { this.preferredLocale = preferredLocale }

        fun build(): AxonConfig {
            return AxonConfig(
                studyId = studyId,
            ).also { config ->
                config.logLevel = logLevel
                config.baseUrl = baseUrl
                config.orgName = orgName
                config.clientKey = clientKey
                config.checkForContentDownload = checkForContentDownload
                config.preferredLocale = preferredLocale
            }
        }
    }
}
