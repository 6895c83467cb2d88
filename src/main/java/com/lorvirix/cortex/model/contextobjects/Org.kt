/*
 * Models an organization: its name, locale, branding, account roles, apps and configuration
 * blocks, all parsed from the org's JSON attributes. updateWithAttributes rebuilds every field
 * from a fresh JSON payload, and the AccountRole list is rebuilt from scratch on each call.
 * updateWithObjectInstance merges another Org in place: each scalar field takes the incoming value
 * when it is non-null, while roles are replaced wholesale. The getAccountRole overloads look roles
 * up in that list. Two Orgs count as equal when their ids match, so one org can be kept in sets or
 * maps while its contents change.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.AccountRole
import com.lorvirix.cortex.model.primitives.ObjectId

class Org : ObjectInstance {

    var name: String? = null
        private set
    var bundleVersion : String? = null
        private set
    var schemasETag : String? = null
        private set
    var locale : String? = null
        private set
    var code : String? = null
        private set
    var logo : FilePropertyValue? = null
        private set
    var favicon : Facet? = null
        private set
    /**
     * lateinit, so reading roles before updateWithAttributes or a merge has assigned it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var roles : MutableList<AccountRole>
    var apps : JsonArray? = null
        private set
    var configuration : JsonObject? = null
        private set
    var registration : JsonObject? = null
        private set
    var security : JsonObject? = null
        private set
    var state : String? = null
        private set
    var website : String? = null
        private set

    constructor(attributes: JsonObject, cortexParser: CortexParser) : super(attributes, cortexParser)

    /**
     * Returns the first role whose name matches case-insensitively, for example "Admin" finds a
     * role named "admin", or null when none matches.
     */
    fun getAccountRole(name: String?) : AccountRole? {

        roles.forEach { role ->
            if (role.name.equals(name, ignoreCase = true)) {
                return role
            }
        }
        return null
    }

    /**
     * A null id returns null at once without scanning; otherwise the first role with an equal id
     * is returned.
     */
    fun getAccountRole(roleId : ObjectId?) : AccountRole? {
        roleId?.let {
            roles.forEach { role ->
                if (role.id == it) {
                    return role
                }
            }
        }
        return null
    }

    override fun updateWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {
        super.updateWithAttributes(attributes, cortexParser)

        name = cortexParser.parse(attributes, "name", String::class.java)
        bundleVersion = cortexParser.parse(attributes, "bundleVersion", String::class.java)
        schemasETag = cortexParser.parse(attributes, "schemasETag", String::class.java)
        locale = cortexParser.parse(attributes, "locale", String::class.java)
        code = cortexParser.parse(attributes, "code", String::class.java)
        logo = cortexParser.parse(attributes, "logo", FilePropertyValue::class.java)
        favicon = cortexParser.parse(attributes, "favicon", Facet::class.java)
        // Reset before parsing, so a payload without "roles" leaves an empty list rather than the
        // roles from an earlier parse.
        roles = arrayListOf()
        cortexParser.parse<JsonArray>(attributes, "roles", JsonArray::class.java)?.let {rolesArray ->
            val theRoles = arrayListOf<AccountRole>()
            rolesArray.forEach { element ->
                theRoles.add(AccountRole(element.asJsonObject, cortexParser))
            }
            // Roles are collected in a separate list and appended only after every element has
            // been converted.
            roles.addAll(theRoles)
        }
        apps = cortexParser.parse(attributes, "apps", JsonArray::class.java)
        configuration = cortexParser.parse(attributes, "configuration", JsonObject::class.java)
        registration = cortexParser.parse(attributes, "registration", JsonObject::class.java)
        security = cortexParser.parse(attributes, "security", JsonObject::class.java)
        state = cortexParser.parse(attributes, "state", String::class.java)
        website = cortexParser.parse(attributes, "website", String::class.java)
    }

    /**
     * Identity rests on id alone, so two Orgs with the same id but different names compare equal;
     * hashCode below uses the same field to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean {

        if (other == null) {
            return false
        }
        return if (other !is Org) {
            false
        } else id == other.id
    }

    override fun hashCode(): Int {
        return this.id.hashCode()
    }

    override fun updateWithObjectInstance(objectInstance: ObjectInstance) {
        super.updateWithObjectInstance(objectInstance)

        if (objectInstance is Org) {
            // Only these explicit Org fields are merged here; the base fields were already merged
            // by the super call above.
            this.objectDefinition = objectInstance.typedObjectDefinition ?: this.typedObjectDefinition
            this.access = objectInstance.access ?: this.access
            this.name = objectInstance.name ?: this.name
            this.bundleVersion = objectInstance.bundleVersion ?: this.bundleVersion
            this.schemasETag = objectInstance.schemasETag ?: this.schemasETag
            this.locale = objectInstance.locale ?: this.locale
            this.code = objectInstance.code ?: this.code
            this.logo = objectInstance.logo ?: this.logo
            this.favicon = objectInstance.favicon ?: this.favicon
            // Unlike the other fields, roles are not merged with a null fallback: the incoming
            // list is copied in whole, so an incoming Org with no roles leaves this one with none.
            var theRoles = arrayListOf<AccountRole>()
            theRoles.addAll(objectInstance.roles)
            this.roles = theRoles
            this.apps = objectInstance.apps ?: this.apps
            this.configuration = objectInstance.configuration ?: this.configuration
            this.registration = objectInstance.registration ?: this.registration
            this.security = objectInstance.security ?: this.security
            this.state = objectInstance.state ?: this.state
            this.website = objectInstance.website ?: this.website
        }
    }
}
