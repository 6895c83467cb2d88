/*
 * Reads c_study, c_site and c_public_user from an optional JSON object and turns them into
 * requiresInvite, Site and PublicUser during construction.
 */
package com.lorvirix.axon.model

import com.google.gson.JsonObject
import com.lorvirix.cortex.model.contextobjects.CortexParser

data class StudySubjectInfo(
    private val data: JsonObject?,
    private val cortexParser: CortexParser
) {
    private val _study: JsonObject? = getJsonObject("c_study")
    private val _site: JsonObject? = getJsonObject("c_site")
    private val _publicUser: JsonObject? = getJsonObject("c_public_user")
    var requiresInvite: Boolean = false
        private set
    var publicUser: PublicUser? = null
        private set
    var site: Site? = null
        private set

    init {
        if (_publicUser != null) {
            // The !! throws if the parser returns null for the user object.
            val user = cortexParser.createObjectInstance(_publicUser)!!
            publicUser = PublicUser(user)
        }

        // requiresInvite stays false when the study or its flag is missing.
        if (_study != null && _study.has("c_requires_invite")) {
            requiresInvite = _study.get("c_requires_invite").asBoolean
        }

        if (_site != null) {
            site = Site(_site)
        }
    }

    /**
     * Returns null when data is null, when the key is absent, or when its value is JSON null. The
     * JSON null check is needed because getAsJsonObject casts, and that cast fails on JsonNull.
     */
    private fun getJsonObject(name: String): JsonObject? {
        if (data != null) {
            val nameObject = data.get(name)
            if (nameObject != null && nameObject.isJsonNull) {
                return null
            }
        }

        return data?.getAsJsonObject(name)
    }
}
