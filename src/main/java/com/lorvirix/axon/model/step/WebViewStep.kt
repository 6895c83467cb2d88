/*
 * A question step that renders HTML from "c_html_content" together with file assets. Each
 * "c_assets" document's "c_file" property supplies its "content" facet, and these are gathered
 * once, on first access to files.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance

class WebViewStep(instance: ObjectInstance) : QuestionStep(instance) {

    val files by lazy { loadFiles() }

    private fun loadFiles(): List<Facet> {
        val list = ArrayList<Facet>()

        // Assets with no "c_file" or no "content" facet are skipped; a missing asset list gives an
        // empty result.
        val serverList: List<DocumentPropertyInstance>? =
                instance.valueForPropertyWithName("c_assets") as List<DocumentPropertyInstance>?
        serverList?.forEach { assetObjectProperty ->
            val property = assetObjectProperty.value["c_file"] as PropertyInstance?
            (property?.value as FilePropertyValue?)?.getFacet("content")?.let {
                list.add(it)
            }
        }

        return list
    }

    val htmlContent: String?
        get() = instance.stringValueWithPropertyName("c_html_content")

    /**
     * Throws if "c_result_type" is absent, unlike the nullable htmlContent.
     */
    override fun getResponseType(): String
        = instance.stringValueWithPropertyName("c_result_type")!!
}
