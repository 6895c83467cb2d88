/*
 * Consent review step with fixed requirements: name and signature are always required. The
 * birth-date flag stays false, because its setter is private to this class and nothing here
 * assigns it.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class ConsentReviewStep(instance: ObjectInstance) : Step(instance) {

    @Deprecated("Deprecated as part of removing RS Consent Task", ReplaceWith("ConsentReviewStepResponse.consentHtmlContent"))
    var htmlReviewContent: String? = null

    override fun getResponseType(): String
        = ""

    val requiresName: Boolean
        get() = true

    var requiresBirthDate: Boolean = false
        private set

    val requiresSignature: Boolean
        get() = true

    /**
     * Reason and title reuse the base step's description and name.
     */
    val reason: String?
        get() = description

    val title: String?
        get() = name

    @Deprecated("Deprecated as part of removing RS Consent Task", ReplaceWith("ConsentReviewStepResponse.consentHtmlContent"))
    fun hasHtmlReviewContent(): Boolean {
        // False when the content is null or an empty string.
        return this.htmlReviewContent?.isNotEmpty() ?: false
    }
}
