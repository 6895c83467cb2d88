/*
 * Holds the SDK's configuration options, which can be set directly through the constructor or
 * assembled step by step with the nested Builder and produced by build. Every property is a var,
 * so a built config can still be changed afterwards.
 */
package com.lorvirix.cortex.model

import com.lorvirix.cortex.api.LogLevel

/**
 * CortexConfig is used to allow the SDK consumer to set configuration options
 */
class CortexConfig(
        var logLevel: LogLevel = LogLevel.BASIC,
        var baseUrl: String? = null,
        var orgName: String? = null,
        var clientKey: String? = null,
        var checkForContentDownload: Boolean = true,
        var enableFileUploadAutoRefreshHeaders: Boolean = true,
        var preferredLocale: String? = null
) {
    /**
     * Builder starts from the same defaults as the constructor, and each setter stores one value
     * and returns this so calls can be chained; the setters accept only non-null values.
     */
    class Builder {
        private var logLevel: LogLevel = LogLevel.BASIC
        private var baseUrl: String? = null
        private var orgName: String? = null
        private var clientKey: String? = null
        private var checkForContentDownload: Boolean = true
        private var enableFileUploadAutoRefreshHeaders: Boolean = true
        private var preferredLocale: String? = null

        fun logLevel(logLevel: LogLevel): Builder {
            this.logLevel = logLevel
            return this
        }

        fun baseUrl(baseUrl: String): Builder {
            this.baseUrl = baseUrl
            return this
        }

        fun orgName(orgName: String): Builder {
            this.orgName = orgName
            return this
        }

        fun clientKey(clientKey: String): Builder {
            this.clientKey = clientKey
            return this
        }

        fun checkForContentDownload(checkForContentDownload: Boolean): Builder {
            this.checkForContentDownload = checkForContentDownload
            return this
        }

        /**
         * Sets enableFileUploadAutoRefreshHeaders even though the method name differs.
         */
        fun enableFileUploadExpiredHeadersAutoRefresh(enableAutoRefreshHeaders: Boolean): Builder {
            this.enableFileUploadAutoRefreshHeaders = enableAutoRefreshHeaders
            return this
        }

        fun preferredLocale(preferredLocale: String): Builder {
            this.preferredLocale = preferredLocale
            return this
        }

        /**
         * Values are passed by position, so they must follow the constructor's parameter order;
         * several share a type, so a swap would still compile. Each call returns a new instance.
         */
        fun build(): CortexConfig {
            return CortexConfig(logLevel, baseUrl, orgName, clientKey, checkForContentDownload, enableFileUploadAutoRefreshHeaders, preferredLocale)
        }
    }
}
