/*
 * Wraps one raw bundle JSON object and copies its top-level fields into typed properties through
 * the parser, all during construction. The current org passed in is only read in the constructor,
 * to look up a block keyed by that org's name, and is not kept.
 */
package com.lorvirix.cortex.model.bundle

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

class Bundle(
    val rawBundleJsonData: JsonObject,
    currentOrg: Org?,
    cortexParser: CortexParser
) {
    var org: ObjectId? = null
    val version: String?
    val locale: String?
    val strings: JsonObject?
    val faults: JsonObject?
    val diagnoses: JsonArray?
    val latestAgreements: JsonObject? = null
    val symptoms: JsonArray? = null
    val treatments: JsonArray? = null
    val tutorial: JsonObject?


    init {
        // Each property is read from the key of the same name in the raw object, with the parser
        // told the expected type.
        org = cortexParser.parse(rawBundleJsonData, "org", ObjectId::class.java)
        version = cortexParser.parse(rawBundleJsonData, "version", String::class.java)
        locale = cortexParser.parse(rawBundleJsonData, "locale", String::class.java)
        strings = cortexParser.parse(rawBundleJsonData, "strings", JsonObject::class.java)
        faults = cortexParser.parse(rawBundleJsonData, "faults", JsonObject::class.java)
        diagnoses = cortexParser.parse(rawBundleJsonData, "diagnoses", JsonArray::class.java)

        // The org-specific lookup is skipped when no org is given or the org has no name.
        if (currentOrg != null) {
            val orgNamespace: String? = currentOrg.name
            if (orgNamespace != null) {
                val owner: JsonObject? = cortexParser.parse(rawBundleJsonData, orgNamespace, JsonObject::class.java)
                if (owner != null) {
                    val legal: JsonObject? = owner["legal"]?.takeIf { it.isJsonObject }?.asJsonObject
                }
            }
        }

        // The key read here is "tutorials", while the property is named tutorial.
        tutorial = cortexParser.parse(rawBundleJsonData, "tutorials", JsonObject::class.java)
    }
}
