/*
 * Exposes autocomplete settings from the backing object instance: a comma-separated list of
 * completion texts that is parsed once, on first access, plus flags for matching anywhere and for
 * restricting input to the list.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class AutocompleteStep(instance: ObjectInstance) : Step(instance) {

    val completionTextList: List<String>? by lazy {
        loadList()
    }

    val customStringField: String?
        get() = this.instance.stringValueWithPropertyName("c_cf_string_field")

    val matchAnywhere: Boolean
        get() = this.instance.booleanValueWithPropertyName("c_match_anywhere")

    val restrictValue: Boolean
        get() = this.instance.booleanValueWithPropertyName("c_completion_text_list_restrict")

    override fun getResponseType(): String
        = "c_text"

    private fun loadList(): List<String> {
        val list = this.instance.stringValueWithPropertyName("c_completion_text_list")
        return ArrayList<String>().apply {
            // A null property gives an empty list. Each entry is trimmed of spaces and control
            // characters, and empty entries are kept, so "a, ,b" gives "a", "", "b".
            list?.split(",")?.forEach { add(it.trim { ch -> ch <= ' ' }) }
        }
    }
}
