/*
 * Builds faults that arise inside the library rather than from server responses, either from an
 * HTTP status code or through factory helpers that all call createLocalFault. The init block
 * copies the constructor arguments into the inherited properties, and addSubFault later extends
 * the sub-fault list. getErrCode prefers a non-empty errCode and otherwise falls back to code.
 */
package com.lorvirix.cortex.model

import java.net.HttpURLConnection
import java.util.LinkedList

/**
 * Fault subclass which is generated locally by the library conveying faults unrelated to Cortex server API responses.
 */
class LocalFault(name: String, code: String, message: String?, path: String? = null, reason: String? = null, subFaults: List<Fault>? = null) : Fault(name, code, message, path, reason, subFaults) {
    /**
     * Creates the sub-fault list on the first call; a null argument is accepted and added as an
     * element.
     */
    fun addSubFault(subfault: Fault?) {
        if (subfaults == null) {
            subfaults = LinkedList()
        }
        subfaults!!.add(subfault)
    }

    /**
     * For example, a null or empty errCode with code "404" returns "404".
     */
    override fun getErrCode(): String {
        return if (!errCode.isNullOrEmpty()) errCode.toString() else code
    }

    companion object {
        /**
         * Maps the status code to a short label that becomes the message, with the number as a
         * string in code; 404 gives code "404" and message "NotFound", while 418 falls through to
         * "HTTP error".
         */
        fun HttpFault(httpStatusCode: Int): LocalFault {
            val specificReason = when (httpStatusCode) {
                HttpURLConnection.HTTP_BAD_GATEWAY -> "BadGateway"
                HttpURLConnection.HTTP_UNAUTHORIZED -> "Unauthorized"
                HttpURLConnection.HTTP_FORBIDDEN -> "Forbidden"
                HttpURLConnection.HTTP_NOT_FOUND -> "NotFound"
                HttpURLConnection.HTTP_INTERNAL_ERROR -> "InternalServerError"
                HttpURLConnection.HTTP_UNAVAILABLE -> "ServiceUnavailable"
                HttpURLConnection.HTTP_BAD_REQUEST -> "BadRequest"
                HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> "GatewayTimeout"
                HttpURLConnection.HTTP_NOT_IMPLEMENTED -> "NotImplemented"
                else -> "HTTP error"
            }
            return LocalFault("HTTP", httpStatusCode.toString(), specificReason)

        }

        fun invalidParameter(path: String?): LocalFault {
            return createLocalFault(
                    "kLocalFaultCodeIllegalParameter",
                    "Invalid parameter. It's either nil or not set properly.",
                    path
            )
        }

        fun cantParseErrorOrFault(path: String?): LocalFault {
            return createLocalFault(
                    "kLocalFaultCodeCantParseErrorOrFault",
                    "Can't parse data into NSError nor MDFault objects.",
                    path
            )
        }

        /**
         * This function is needed because local fault message can be variable.
         */
        fun cantParseErrorOrFaultWithMessage(message: String?, path: String?): LocalFault {
            return createLocalFault(
                    "kLocalFaultCodeCantParseErrorOrFault",
                    message,
                    path
            )
        }

        fun failureFlowNoFault(path: String?): LocalFault {
            return createLocalFault(
                    "kLocalFaultCodeUnhandledError",
                    "Failure flow path callback with no MDFault object from server.",
                    path
            )
        }

        /**
         * Leaves reason and sub-faults null; the helpers above differ only in code and message.
         */
        fun createLocalFault(code: String, message: String?, path: String?): LocalFault {
            return LocalFault("", code, message, path = path)
        }
    }

    init {
        this.name = name
        this.code = code
        this.message = message
        this.path = path
        this.reason = reason
        // toMutableList makes a new list, so later addSubFault calls don't change the caller's
        // list; a null argument leaves subfaults null until addSubFault runs.
        this.subfaults = subFaults?.toMutableList<Fault?>()
    }
}
