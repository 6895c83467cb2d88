package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step

import java.time.LocalDate
import java.util.Date

/**
 * This class represents the Response for a [ConsentReviewStep]
 *
 * @param firstName is used for the pdf
 * @param lastName is used for the pdf
 * @param dateOfBirth the date of birth entered during the consent
 * @param signatureB64 is used for the pdf
 * @param consentHtmlContent the HTML content of the consent
 * @constructor with a boolean [response], and the [Step] it originates from
 */
class ConsentReviewStepResponse(step: Step, response: Boolean=false, isSkipped: Boolean = false, startDate: Date? = Date(), endDate: Date? = null) : StepResponse<Boolean>(step, response, isSkipped, startDate, endDate) {
    fun getFirstName(): String? {
        return firstName
    }

    fun setFirstName(firstName: String?) {
        this.firstName = firstName
    }

    fun getLastName(): String? {
        return lastName
    }

    fun setLastName(lastName: String?) {
        this.lastName = lastName
    }

    fun getDateOfBirth(): LocalDate? {
        return dateOfBirth
    }

    fun setDateOfBirth(date: LocalDate?) {
        dateOfBirth = date
    }

    fun getSignatureB64(): String? {
        return signatureB64
    }

    fun setSignatureB64(signatureB64: String?) {
        this.signatureB64 = signatureB64
    }

    fun getConsentHtmlContent(): String? {
        return consentHtmlContent
    }

    fun setConsentHtmlContent(consentHtmlContent: String?) {
        this.consentHtmlContent = consentHtmlContent
    }

    override fun copy(): ConsentReviewStepResponse {
        // This throws if response is null, because the constructor takes a non-null Boolean.
        val copy = ConsentReviewStepResponse(step, response!!, isSkipped, startDate, endDate)
        // These fields are not constructor parameters, so each must be set here, or the copy
        // silently loses it.
        copy.setConsentHtmlContent(consentHtmlContent)
        copy.setFirstName(firstName)
        copy.setLastName(lastName)
        copy.setDateOfBirth(dateOfBirth)
        copy.setSignatureB64(signatureB64)
        return copy
    }

    /**
     * These sit outside the StepResponse constructor, start as null and are only changed through
     * the setters.
     */
    private var firstName: String? = null
    private var lastName: String? = null
    private var dateOfBirth: LocalDate? = null
    private var signatureB64: String? = null
    private var consentHtmlContent: String? = null

}
