/*
 * Parses a Gson site object into read-only name, number and list fields. All of them are filled
 * once, during construction, from fixed c_ keys.
 */
package com.lorvirix.axon.model

import com.google.gson.JsonObject

data class Site(
    private val data: JsonObject
) {
    /**
     * These mutable backing lists are filled only in init and are exposed below as read-only List
     * views.
     */
    private val _supportedLocales = mutableListOf<String>()
    private val _addresses = mutableListOf<Address>()
    private val _contacts = mutableListOf<Contact>()
    val supportedLocales: List<String> = _supportedLocales
    val addresses: List<Address> = _addresses
    val contacts: List<Contact> = _contacts
    var name: String? = data.get("c_name")?.asString
        private set
    var investigatorName: String? = data.get("c_pi_name")?.asString
        private set
    var number: String? = data.get("c_number")?.asString
        private set

    init {
        data.getAsJsonArray("c_supported_locales")?.forEach { localeElement ->
            _supportedLocales.add(localeElement.asString)
        }

        // Each address object yields one Address per entry in its c_line array, and all of them
        // share the object's c_type. For example, type 2 with three lines adds three entries.
        data.getAsJsonArray("c_addresses")?.forEach { addressElement ->
            addressElement?.asJsonObject?.let { addressObject ->
                val type = addressObject.get("c_type").asInt
                addressObject.get("c_line").asJsonArray.forEach { lineElement ->
                    val line = lineElement.asString
                    _addresses.add(Address(type, line))
                }
            }
        }

        data.getAsJsonArray("c_contacts")?.forEach { contactElement ->
            contactElement?.asJsonObject?.let { contactObject ->
                val type = contactObject.get("c_type").asInt
                val contact = contactObject.get("c_contact").asString
                _contacts.add(Contact(type, contact))
            }
        }
    }
}
