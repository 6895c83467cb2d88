/*
 * Models an authenticated account and fills it from a JSON attribute object. The init block runs
 * updateWithAttributes, which parses the superclass fields first and then reads name, roles, date
 * of birth, provider profile, contact and state through the CortexParser. updateWithObjectInstance
 * merges another Account into this one and keeps current values wherever the incoming ones are
 * null. Role and connection checks fetch SessionInfo from Koin at call time, and the companion's
 * Gson is also resolved from Koin, so both definitions must be registered before use. Equality and
 * hashing depend on id alone.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.AccountState
import com.lorvirix.cortex.model.ConnectionState
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.Gender
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.primitives.ObjectId
import java.text.ParseException
import java.util.LinkedList
import okhttp3.internal.toImmutableList
import org.koin.core.KoinComponent
import org.koin.core.inject
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent

/**
 * A credentials based account. An account represents the entity that a user can authenticate
 * against.
 */
class Account(attributes: JsonObject, cortexParser: CortexParser) : ObjectInstance(attributes, cortexParser) {

    /**
     * Gson is looked up under the "gson" qualifier on first access, not at class load, and one
     * instance serves every Account for preferences and image.
     */
    companion object: KoinComponent {
        val gson: Gson by inject(named("gson"))
    }

    var firstName: String? = null
    var lastName: String? = null
    var preferences: JsonObject? = null
        get() {
            // A null field returns null without using Gson; otherwise the stored object goes
            // through toJsonTree and is read back as a JsonObject.
            return if (field == null) {
                null
            } else Companion.gson.toJsonTree(field, JsonObject::class.java).asJsonObject
        }
    var gender: Gender? = null
    var specialty: String? = null
    var npi: String? = null
    var affiliation: String? = null
    var locale: String? = null
    var dob: String? = null
    var state: String? = null
    var licenseState: String? = null
    var licenseNumber: String? = null
    var username: String? = null
    var tz: String? = null
    var email: String? = null
    var mobile: String? = null
    var activationRequired: Boolean = false
    var image: FilePropertyValue? = null
    @Suppress("UNCHECKED_CAST")
    private val publicUsers: List<ReferencePropertyInstance>?
        get(){
            // This is an unchecked cast of the "c_public_users" custom property. It yields null
            // when customProperties or that entry is null.
            return customProperties?.get("c_public_users")?.value as List<ReferencePropertyInstance>?
        }
    var accountState: AccountState? = null
    var locked: Boolean? = false
        get(){
            // A null field reads as false, so callers never see null even though parsing can store
            // null.
            return field ?: false
        }

    var roles: List<ObjectId>? = null
        get() = if (field == null) {
            null
        } else field!!.toImmutableList()
    var connectionAccess: ACLLevel? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order. This block must stay
     * below the fields, or their "= null" initializers would wipe the parsed values.
     */
    init {
        updateWithAttributes(attributes, cortexParser)
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (other !is Account) {
            return false
        }
        // Accounts with matching ids are equal whatever their other fields hold. hashCode uses the
        // same id, so hashed collections stay consistent.
        return id == other.id
    }

    fun fullName (): String {
        // Both parts are joined with a space only when both exist. First "X" and last "Y" gives "X
        // Y", a null first name gives "Y", and two nulls give "".
        var ret = ""
        if (firstName != null) {
            ret += firstName
        }
        if (lastName != null) {
            if (ret.isNotEmpty()){
                ret += " "
            }
            ret += lastName
        }
        return ret
    }

    fun getPublicUserId(): String? {
        // Takes the first public user, and gives null when the list is null or empty.
        return publicUsers?.firstOrNull()?.id?.stringRepresentation()
    }

    fun getSubjectId(): String? {
        // Gives the "c_number" value of the first public user only when its reference is expanded.
        // An unexpanded or missing reference gives null.
        return publicUsers?.firstOrNull()?.let { user ->
            user.getValue()?.let { expandedUser ->
                if (expandedUser.isExpanded == true) {
                    expandedUser.expandedObjectReference?.stringValueWithPropertyName("c_number")
                } else {
                    null
                }
            }
        }
    }

    fun hasAccountRole(roleName: String): Boolean {
        // SessionInfo is fetched on every call, so the answer follows whichever organization is
        // current at that moment.
        val sessionInfo: SessionInfo = KoinJavaComponent.get(SessionInfo::class.java)
        val organization = sessionInfo.currentOrg ?: return false
        // The method returns false when there is no current organization or that organization has
        // no role with this name. Otherwise the role's id is matched against each stored role id.
        val accountRole = organization.getAccountRole(roleName) ?: return false

        // Roles is null when no non-empty "roles" array has been parsed; that gives false.
        for (roleId in roles ?: return false) {
            if (roleId == accountRole.id) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    fun isConnectedWith(accountId: ObjectId): Boolean {
        val sessionInfo: SessionInfo = KoinJavaComponent.get(SessionInfo::class.java)
        val currentUser = sessionInfo.currentUser
        // The current user's own id counts as connected without scanning. Otherwise any connection
        // whose context id equals accountId gives true.
        if (currentUser != null && accountId == currentUser.id){
            return true
        }
        for (c in connections!!) {
            if (c.context!!.id == accountId){
                return true
            }
        }
        return false
    }

    fun sentInviteTo(id: ObjectId): Boolean {
        connections?.let{
            for (c in it){
                // Only Pending connections count, and the first one whose target resolves to id
                // gives true. A null connections list gives false.
                if (c.state == ConnectionState.Pending){
                    if (c.target?.targetedId() == id){
                        return true
                    }
                }
            }
        }
        return false
    }

    override fun updateWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {
        // The superclass parses its shared fields first, and this class then reads its own fields
        // from the same attributes object.
        super.updateWithAttributes(attributes, cortexParser)
        val nameElement: JsonObject? = cortexParser.parse(attributes, "name", JsonObject::class.java)
        val genderElement: String? = cortexParser.parse(attributes, "gender", String::class.java)
        val rolesArray: JsonArray? = cortexParser.parse(attributes, "roles", JsonArray::class.java)

        firstName = cortexParser.parse(nameElement, "first", String::class.java)
        lastName = cortexParser.parse(nameElement, "last", String::class.java)
        gender = Gender.genderFromString(genderElement)
        preferences = cortexParser.parse(attributes, "preferences", JsonObject::class.java)

        // Roles are replaced only by a non-empty array, so a missing or empty "roles" keeps the
        // earlier list. Each element is read as a string and wrapped in an ObjectId.
        if (rolesArray != null) {
            if (rolesArray.size() > 0) {
                val list = LinkedList<ObjectId>()
                for (roleElement in rolesArray) {
                    val roleString = roleElement.asString
                    list.add(ObjectId(roleString))
                }
                roles = list
            }
        }

        val dobElement: String? = cortexParser.parse(attributes, "dob", String::class.java)
        if (dobElement != null) {
            val definition = objectDefinition
            val dobDef = definition?.propertyWithName("dob", subclassType)
            // The definition's "dob" property for this subclassType picks the format. dateOnly
            // true gives YYYY_MM_DD, and false or a missing definition gives Long. Parsing and
            // then formatting with the same format stores dob in normalized form.
            val dobFormat = if (dobDef?.dateOnly == true) DateParseFormat.YYYY_MM_DD else DateParseFormat.Long
            try {
                val dobDate = cortexParser.dateFromString(dobElement, dobFormat)
                if (dobDate != null){
                    dob = cortexParser.stringFromDate(dobDate, dobFormat)
                }
            } catch (ex: ParseException) {
                // A parse failure leaves dob unchanged and only prints the stack trace.
                ex.printStackTrace()
            }

        }

        val profileElement = cortexParser.parse(attributes, "profile", JsonObject::class.java)
        if (profileElement != null) {
            // Provider fields change only when both "profile" and its "provider" object are
            // present. License state and number come from a further nested "license" object.
            val provider = profileElement.getAsJsonObject("provider")
            if (provider != null) {
                specialty = cortexParser.parse(provider, "specialty", String::class.java)
                npi = cortexParser.parse(provider, "npi", String::class.java)
                affiliation = cortexParser.parse(provider, "affiliation", String::class.java)
                // This is the provider's state, not the top-level "state" that feeds accountState
                // below.
                state = cortexParser.parse(provider, "state", String::class.java)
                val license: JsonObject? = cortexParser.parse(provider, "license", JsonObject::class.java)
                if (license != null) {
                    licenseState = cortexParser.parse(license, "state", String::class.java)
                    licenseNumber = cortexParser.parse(license, "number", String::class.java)
                }
            }
        }

        // These four are assigned on every update, so each takes the parse result for its key even
        // when an earlier value existed.
        email = cortexParser.parse(attributes, "email", String::class.java)
        tz = cortexParser.parse(attributes, "tz", String::class.java)
        username = cortexParser.parse(attributes, "username", String::class.java)
        mobile = cortexParser.parse(attributes, "mobile", String::class.java)

        // The field is not nullable, so an absent value falls back to false.
        activationRequired = cortexParser.parse(attributes, "activationRequired", Boolean::class.java) ?: false

        val aclLevel = cortexParser.parse(attributes, "connectionAccess", Int::class.java)
        if (aclLevel != null) {
            // Without an integer "connectionAccess" key, the previous level stays.
            connectionAccess = ACLLevel.getAclLevel(aclLevel)
        }

        locale = cortexParser.parse(attributes, "locale", String::class.java)

        val imageJSON: JsonObject? = cortexParser.parse(attributes, "image", JsonObject::class.java)
        if (imageJSON != null) {
            image = Companion.gson.getAdapter(FilePropertyValue::class.java).fromJsonTree(imageJSON)
        }

        val accountStateString: String? = cortexParser.parse(attributes, "state", String::class.java)
        if (accountStateString != null) {
            // The top-level "state" string becomes accountState, and an absent key keeps the old
            // value.
            accountState = AccountState.accountStateFromString(accountStateString)
        }

        // The parsed value is stored as is, possibly null, and the getter then reports false.
        locked = cortexParser.parse(attributes, "locked", Boolean::class.java)
    }

    override fun updateWithObjectInstance(objectInstance: ObjectInstance) {
        super.updateWithObjectInstance(objectInstance)
        // The cast throws ClassCastException unless objectInstance is an Account. Every field
        // below follows one rule: a non-null incoming value wins, and null keeps the current one.
        val account = objectInstance as Account
        firstName = if (account.firstName != null) {
            account.firstName
        } else firstName
        lastName = if (account.lastName != null) {
            account.lastName
        } else lastName
        gender = if (account.gender != null) {
            account.gender
        } else gender
        email = if (account.email != null) {
            account.email
        } else email
        tz = if (account.tz != null) {
            account.tz
        } else tz
        username = if (account.username != null) {
            account.username
        } else username
        mobile = if (account.mobile != null) {
            account.mobile
        } else mobile
        roles = if (account.roles != null) {
            account.roles
        } else roles

        // Because the field is not nullable, the incoming value is always copied, including false.
        activationRequired = account.activationRequired

        connectionAccess = if (account.connectionAccess != null) {
            account.connectionAccess
        } else connectionAccess

        image = if (account.image != null) {
            account.image
        } else image

        affiliation = if (account.affiliation != null) {
            account.affiliation
        } else affiliation

        npi = if (account.npi != null) {
            account.npi
        } else npi

        state = if (account.state != null) {
            account.state
        } else state

        licenseState = if (account.licenseState != null) {
            account.licenseState
        } else licenseState

        licenseNumber = if (account.licenseNumber != null) {
            account.licenseNumber
        } else licenseNumber

        specialty = if (account.specialty != null) {
            account.specialty
        } else specialty

        dob = if (account.dob != null) {
            account.dob
        } else dob

        // Both reads go through the preferences getter, so the stored value is what toJsonTree
        // produced for the incoming object.
        preferences = if (account.preferences != null) {
            account.preferences
        } else preferences

        accountState = if (account.accountState != null) {
            account.accountState
        } else accountState

        locale = if (account.locale != null) {
            account.locale
        } else locale

        // The locked getter never returns null, so this always takes the incoming value, and an
        // incoming null arrives as false.
        locked = if (account.locked != null) {
            account.locked
        } else locked
    }

}
