/*
 * Stand-in for the app's backend (see StubServer.kt): the study routes of the axon SDK core.
 * Studies and public users are stored objects (objects("c_studies"), objects("c_public_users"),
 * objects("c_groups")); invitations (e-mail, access code, invite token of a public user), signed
 * consent documents and patient data are kept under this area's own top-level keys of the seed
 * ("axonInvitations", "axonSites", "axonSignedDocs", "axonPatientData").
 */
package com.lorvirix.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject

fun StubServer.registerAxonRoutes() {
    fun own(key: String): JsonArray = data.getAsJsonArray(key) ?: JsonArray().also { data.add(key, it) }
    fun str(o: JsonObject?, name: String): String? = o?.get(name)?.takeUnless { it.isJsonNull }?.let {
        if (it.isJsonObject) it.asJsonObject.get("_id")?.asString else it.asString
    }
    fun ref(obj: JsonObject): JsonObject = JsonObject().apply {
        addProperty("_id", obj.get("_id").asString)
        addProperty("object", obj.get("object").asString)
        addProperty("path", "/${obj.get("object").asString}s/${obj.get("_id").asString}")
    }
    fun result(value: com.google.gson.JsonElement): StubResponse = json(JsonObject().apply {
        addProperty("object", "result")
        add("data", value)
    })
    fun study(id: String?): JsonObject = findById(objects("c_studies"), id)
            ?: throw StubFault(404, "kNotFound", "cortex.notFound.instance", "No study $id.")
    fun publicUsers(studyId: String?) = objects("c_public_users").map { it.asJsonObject }.filter { str(it, "c_study") == studyId }
    fun publicUserOfAccount(studyId: String?, accountId: String?) =
            publicUsers(studyId).firstOrNull { accountId != null && str(it, "c_account") == accountId }
    fun groupOf(publicUser: JsonObject?): JsonObject? = findById(objects("c_groups"), str(publicUser, "c_group"))
    fun linkAccount(publicUser: JsonObject, account: JsonObject) {
        publicUser.add("c_account", ref(account))
        val list = account.getAsJsonArray("c_public_users") ?: JsonArray().also { account.add("c_public_users", it) }
        if (list.none { str(it.asJsonObject, "_id") == publicUser.get("_id").asString }) list.add(ref(publicUser))
    }
    fun invitation(predicate: (JsonObject) -> Boolean) = own("axonInvitations").map { it.asJsonObject }.firstOrNull(predicate)

    route("GET", "c_studies/([0-9a-f]{24})") { req ->
        val study = study(req.groups[0]).deepCopy()
        // c_localized_faults is sent only when asked for with include
        if (!req.queryAll("include").contains("c_localized_faults")) study.remove("c_localized_faults")
        json(study)
    }

    // The study, its site and the public user found by access code, invite token or public user id.
    route("GET", "routes/study_subject_information") { req ->
        val studyId = req.query("c_study")
        val study = study(studyId)
        val email = req.query("c_email")
        val accessCode = req.query("c_access_code")
        val inviteToken = req.query("c_invite_token")
        val publicUser = when {
            email != null && accessCode != null -> invitation {
                str(it, "c_email").equals(email, true) && str(it, "c_access_code") == accessCode
            }?.let { findById(objects("c_public_users"), str(it, "c_public_user")) }
                    ?: throw StubFault(400, "kInvalidArgument", "axon.invalidArgument.invalidAccessCode", "Invalid e-mail or access code.")
            inviteToken != null -> invitation { str(it, "c_invite_token") == inviteToken }
                    ?.let { findById(objects("c_public_users"), str(it, "c_public_user")) }
                    ?: throw StubFault(400, "kInvalidArgument", "axon.invalidArgument.invalidInviteToken", "Invalid invitation.")
            else -> req.query("c_public_user")?.let { findById(objects("c_public_users"), it) }
        }
        result(JsonObject().apply {
            add("c_study", JsonObject().apply {
                addProperty("_id", study.get("_id").asString)
                add("c_requires_invite", study.get("c_requires_invite"))
            })
            add("c_site", data.getAsJsonObject("axonSites")?.getAsJsonObject(studyId) ?: JsonNull.INSTANCE)
            add("c_public_user", publicUser ?: JsonNull.INSTANCE)
        })
    }

    // A new access code for the invitation of that e-mail.
    route("POST", "routes/resend_pin") { req ->
        val email = str(req.json, "c_email")
        val invitation = invitation { str(it, "c_email").equals(email, true) }
                ?: throw StubFault(404, "kNotFound", "axon.notFound.invitation", "No invitation for $email.")
        invitation.addProperty("c_access_code", (100000 + java.security.SecureRandom().nextInt(900000)).toString())
        invitation.addProperty("pinsSent", (invitation.get("pinsSent")?.asInt ?: 0) + 1)
        result(com.google.gson.JsonPrimitive(true))
    }

    // At least 8 characters from at least 3 of: lower case, upper case, digits, other characters.
    route("POST", "routes/password_strength") { req ->
        val password = str(req.json, "password") ?: ""
        val classes = listOf(Regex("[a-z]"), Regex("[A-Z]"), Regex("[0-9]"), Regex("[^a-zA-Z0-9]")).count { it.containsMatchIn(password) }
        val suggestions = JsonArray()
        if (password.length < 8) suggestions.add("Use at least 8 characters.")
        if (classes < 3) suggestions.add("Mix upper and lower case letters, digits and symbols.")
        result(JsonObject().apply {
            addProperty("isValid", suggestions.size() == 0)
            add("feedback", JsonObject().apply {
                addProperty("warning", if (suggestions.size() == 0) null else "This password is easy to guess.")
                add("suggestions", suggestions)
            })
        })
    }

    // Signs the logged-in account into the study: its public user (by account, or the one given),
    // or a new one when the study needs no invitation.
    route("POST", "routes/research_auth") { req ->
        val account = req.requireAccount()
        val studyId = str(req.json, "c_study")
        val study = study(studyId)
        val publicUser = publicUserOfAccount(studyId, account.get("_id").asString)
                ?: str(req.json, "c_public_user")?.let { id -> publicUsers(studyId).firstOrNull { str(it, "_id") == id && str(it, "c_account") == null } }
                ?: if (study.get("c_requires_invite")?.asBoolean == true) {
                    throw StubFault(403, "kAccessDenied", "axon.accessDenied.notEnrolled", "The account is not enrolled in this study.")
                } else JsonObject().apply {
                    addProperty("_id", newId())
                    addProperty("object", "c_public_user")
                    add("c_study", ref(study))
                    objects("c_groups").map { it.asJsonObject }.firstOrNull { str(it, "c_study") == studyId }?.let { add("c_group", ref(it)) }
                    addProperty("c_email", str(account, "email"))
                    addProperty("c_state", "enrolled")
                    objects("c_public_users").add(this)
                }
        linkAccount(publicUser, account)
        result(JsonObject().apply {
            add("c_group", groupOf(publicUser) ?: JsonNull.INSTANCE)
            addProperty("c_public_user", publicUser.get("_id").asString)
        })
    }

    // Creates the account of a public user (sign-up through an authentication task).
    route("POST", "routes/research_register") { req ->
        val body = req.json.getAsJsonObject("account")
                ?: throw StubFault(400, "kRequired", "cortex.invalidArgument.required", "Missing account.")
        val email = str(body, "email")
        val password = str(body, "password")
        if (email.isNullOrEmpty() || password.isNullOrEmpty()) {
            throw StubFault(400, "kRequired", "cortex.invalidArgument.required", "Missing email or password.")
        }
        if (accounts.any { str(it.asJsonObject, "email").equals(email, true) }) {
            throw StubFault(400, "kDuplicateKey", "cortex.conflict.duplicateKey", "An account with this email exists.")
        }
        val publicUser = findById(objects("c_public_users"), str(req.json, "c_public_user"))
                ?: throw StubFault(404, "kNotFound", "axon.notFound.publicUser", "No such public user.")
        val account = JsonObject().apply {
            addProperty("_id", newId())
            addProperty("object", "account")
            listOf("email", "password", "mobile", "gender", "dob", "locale", "tz").forEach { k -> str(body, k)?.let { addProperty(k, it) } }
            add("name", body.getAsJsonObject("name") ?: JsonObject())
            addProperty("state", "verified")
            addProperty("locked", false)
            add("roles", JsonArray())
        }
        accounts.add(account)
        body.getAsJsonObject("image")?.let { setFile(uploadSlots, req, "accounts", account, "image", it) }
        linkAccount(publicUser, account)
        publicUser.addProperty("c_state", "enrolled")
        // The sign-up task counts as done by the public user.
        str(req.json, "c_task")?.let { taskId ->
            objects("c_task_responses").add(JsonObject().apply {
                addProperty("_id", newId())
                addProperty("object", "c_task_response")
                listOf("created", "updated", "c_start", "c_end").forEach { addProperty(it, now()) }
                add("c_task", ref(findById(objects("c_tasks"), taskId)
                        ?: throw StubFault(404, "kNotFound", "cortex.notFound.instance", "No task $taskId.")))
                add("c_account", ref(account))
                add("c_public_user", ref(publicUser))
                add("c_study", publicUser.get("c_study"))
                addProperty("c_completed", true)
                addProperty("c_success", true)
            })
        }
        result(JsonObject().apply { add("c_group", groupOf(publicUser) ?: JsonNull.INSTANCE) })
    }

    // The public user (or the account's one) leaves the study.
    route("POST", "routes/leave_study") { req ->
        val studyId = str(req.json, "c_study")
        study(studyId)
        val publicUser = str(req.json, "account")?.let { publicUserOfAccount(studyId, it) }
                ?: str(req.json, "c_public_user")?.let { id -> publicUsers(studyId).firstOrNull { str(it, "_id") == id } }
                ?: throw StubFault(404, "kNotFound", "axon.notFound.publicUser", "Not enrolled in this study.")
        publicUser.addProperty("c_state", "withdrawn")
        result(publicUser)
    }

    // Locale and time zone of a public user.
    route("PUT", "routes/c_public_users/([0-9a-f]{24})") { req ->
        val publicUser = findById(objects("c_public_users"), req.groups[0])
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.instance", "No public user ${req.groups[0]}.")
        listOf("c_locale", "c_tz").forEach { k -> req.json.get(k)?.let { publicUser.add(k, it) } }
        json(publicUser)
    }

    // A consent review response whose signed PDF is up is a signed document of its task response's owner.
    fun uploadedConsents(): List<JsonObject> = objects("c_step_responses").map { it.asJsonObject }
            .filter { str(it, "type") == "c_consent_review" && it.getAsJsonObject("c_file")?.has("storageId") == true }
            .mapNotNull { step ->
                val response = findById(objects("c_task_responses"), str(step, "c_task_response")) ?: return@mapNotNull null
                JsonObject().apply {
                    listOf("c_study", "c_task", "c_account", "c_public_user").forEach { k -> str(response, k)?.let { addProperty(k, it) } }
                    listOf("_id", "created").forEach { k -> addProperty(k, str(step, k)) }
                    listOf("filename", "storageId").forEach { k -> addProperty(k, str(step.getAsJsonObject("c_file"), k)) }
                }
            }

    // Signed consent documents of an account or public user, for a study or one task.
    route("GET", "routes/get_signed_docs") { req ->
        val owner = req.query("c_account")?.let { "c_account" to it } ?: req.query("c_public_user")?.let { "c_public_user" to it }
                ?: throw StubFault(400, "kRequired", "cortex.invalidArgument.required", "Missing c_account or c_public_user.")
        val docs = (own("axonSignedDocs").map { it.asJsonObject } + uploadedConsents()).filter { doc ->
            str(doc, owner.first) == owner.second &&
                    (req.query("c_study")?.let { it == str(doc, "c_study") } ?: true) &&
                    (req.query("c_task")?.let { it == str(doc, "c_task") } ?: true)
        }
        list(docs.map { doc ->
            JsonObject().apply {
                addProperty("_id", doc.get("_id").asString)
                addProperty("created", str(doc, "created"))
                add("c_file", JsonObject().apply {
                    addProperty("filename", str(doc, "filename"))
                    addProperty("url", "${orgUrl(req.orgCode)}routes/signed_docs/${doc.get("_id").asString}/content")
                })
            }
        })
    }

    // The file of a signed document (a plain download link, as the file URLs of the real server).
    route("GET", "routes/signed_docs/([0-9a-f]{24})/content", open = true) { req ->
        val doc = findById(own("axonSignedDocs"), req.groups[0]) ?: uploadedConsents().firstOrNull { str(it, "_id") == req.groups[0] }
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.file", "No document ${req.groups[0]}.")
        bytes(str(doc, "storageId")?.let { files[it]?.second } ?: str(doc, "content").orEmpty().toByteArray(Charsets.UTF_8), "application/pdf")
    }

    // Reward points, treatments and journey of an account.
    route("GET", "routes/patient_data") { req ->
        val accountId = req.query("accountId")
        // An account without patient data gets a null data member.
        val patientData = data.getAsJsonObject("axonPatientData")?.getAsJsonObject(accountId)
        json(JsonObject().apply { add("data", patientData ?: JsonNull.INSTANCE) })
    }
}
