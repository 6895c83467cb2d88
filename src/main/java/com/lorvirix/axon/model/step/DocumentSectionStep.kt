/*
 * Models one section of a consent-style document. Its summary, content and title come from the
 * base step, while the HTML and other fields come from the instance. The section type is resolved
 * once, at construction. An optional image facet feeds both the custom-image check and a file path
 * built under the session's general output directory.
 */
package com.lorvirix.axon.model.step

import android.content.Context

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

import java.net.MalformedURLException
import java.net.URL

class DocumentSectionStep(instance: ObjectInstance) : Step(instance) {

    val summary: String?
        get() = text

    val htmlContent: String?
        get() = this.instance.stringValueWithPropertyName("c_html_content")

    val content: String?
        get() = description

    /**
     * Falls back to the step name when documentTitle is null, and throws if both are null.
     */
    val title: String
        get() = documentTitle ?: name!!

    /**
     * Computed once when the step is built, unlike the getters, which read the instance on every
     * access.
     */
    val sectionType: DocumentSectionType =
        DocumentSectionType.getSectionTypeFromString(instance.stringValueWithPropertyName("c_document_section"))

    val contentURL: URL?
        get() {
            // A malformed URL string is printed as a stack trace and yields null, the same result
            // as a missing property.
            this.instance.stringValueWithPropertyName("c_content_url")?.let {
                try {
                    return URL(it)
                } catch (e: MalformedURLException) {
                    e.printStackTrace()
                }
            }
            return null
        }

    val customLearnMoreButtonText: String?
        get() = this.instance.stringValueWithPropertyName("c_learn_more_button")

    val file: Facet?
        get() {
            val file = this.instance.fileValueWithPropertyName("c_image")
            return file?.getFacet("content")
        }

    val formalTitle: String?
        get() = this.instance.stringValueWithPropertyName("c_formal_title")

    val hasCustomImage: Boolean
        get() = file != null

    /**
     * The path is the output directory for stepId joined to the facet filename, for example "dir"
     * and "a.png" give "dir/a.png". The file getter runs twice here, and each run queries the
     * instance.
     */
    fun getCustomImagePath(context: Context, stepId: String): String? =
        if (file == null) null
        else "${AxonSessionInfo.getGeneralOutputDirectory(context, stepId)}/${file?.filename}"

    override fun getResponseType(): String
        = ""

    fun shouldOmitFromDocument(): Boolean {
        return this.instance.booleanValueWithPropertyName("c_omit_from_doc")
    }
}
