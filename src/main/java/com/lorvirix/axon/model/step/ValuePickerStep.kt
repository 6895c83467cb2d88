/*
 * Builds a single-choice picker step from the instance's "c_text_choices" documents. The documents
 * are sorted by their "c_order" number and turned into MdChoice entries. The list is built once,
 * on first access to textChoices, and then reused.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance
import com.lorvirix.cortex.model.contextobjects.NumberPropertyInstance
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance
import java.io.Serializable

/**
 * This step type displays a list single choice that can be selected.
 */
class ValuePickerStep(instance: ObjectInstance) : QuestionStep(instance) {

    /**
     * Lazy, so the instance is parsed only on the first read.
     */
    val textChoices by lazy { loadTextChoices() }

    override fun getResponseType(): String
        = "c_value_picker"

    private fun loadTextChoices(): List<MdChoice<String>> {
        val list = ArrayList<MdChoice<String>>()

        // A missing or empty "c_text_choices" list yields an empty choice list rather than an
        // error.
        val serverList: List<DocumentPropertyInstance>? =
                instance.valueForPropertyWithName("c_text_choices") as List<DocumentPropertyInstance>?
        if (serverList != null && serverList.isNotEmpty()) {
            val properties = serverList.map { it.value }.toMutableList()
            // Choices are shown in ascending "c_order"
            properties.sortWith(Comparator { first, second ->
                (first["c_order"] as NumberPropertyInstance).value.toInt() -
                        (second["c_order"] as NumberPropertyInstance).value.toInt()
            })
            // Each document must hold "c_text" and "c_value" strings, or the non-null assertions
            // throw; "c_value" also fills detailText.
            properties.forEach { property ->
                list.add(MdChoice((property["c_text"] as StringPropertyInstance?)!!.value,
                        (property["c_value"] as StringPropertyInstance?)!!.value,
                        (property["c_value"] as StringPropertyInstance?)!!.value))
            }
        }

        return list
    }

    inner class MdChoice<T> @JvmOverloads constructor(var text: String, var value: T, var detailText: String? = null):
            Serializable
}
