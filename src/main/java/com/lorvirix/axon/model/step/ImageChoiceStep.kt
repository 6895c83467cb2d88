/*
 * Builds an image-choice question from the "c_image_choices" list of documents on the wrapped
 * instance. Both lazy lists run the same checked read of that list and then keep their result for
 * the object's life. imageChoices turns each document into a choice sorted by "c_order", while
 * files gathers just the "content" facet of each image in document order.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.axon.model.MDChoice
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FilePropertyInstance
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue
import com.lorvirix.cortex.model.contextobjects.NumberPropertyInstance
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance
import java.util.LinkedList

class ImageChoiceStep(instance: ObjectInstance) : QuestionStep(instance) {

    /**
     * Computed once on first access, so later changes to the instance are not reflected here.
     */
    val imageChoices: List<MDChoice<String>> by lazy {
        loadChoices()
    }

    val files: List<Facet> by lazy {
        loadFiles()
    }

    // Reads "c_image_choices"; null when absent, throws when it isn't a list of documents.
    @Suppress("UNCHECKED_CAST")
    private fun imageChoiceDocuments(): List<DocumentPropertyInstance>? {
        val rawValue = instance.valueForPropertyWithName("c_image_choices") ?: return null
        val list = rawValue as? List<*> ?: throw RuntimeException("Cannot cast $rawValue as a List")
        if (list.isEmpty()) return emptyList()
        if (!list.all { it is DocumentPropertyInstance }) {
            throw ClassCastException("Cannot convert items to type ${DocumentPropertyInstance::class}")
        }
        return list as List<DocumentPropertyInstance>
    }

    private fun loadChoices(): List<MDChoice<String>> {
        val choices = ArrayList<MDChoice<String>>()
        val childDocuments = imageChoiceDocuments()
        val choicesCopy = LinkedList<Map<String, PropertyInstance>>()
        childDocuments?.forEach { propertyInstance ->
            choicesCopy.add(propertyInstance.value)
        }
        choicesCopy.forEach { map ->
            val order = map["c_order"] as NumberPropertyInstance
            val text = map["c_text"] as StringPropertyInstance
            val value = map["c_value"] as StringPropertyInstance
            val image = map["c_image"] as FilePropertyInstance
            choices.add(MDChoice(text.value,
                    value.value,
                    image.value.getFacet("content"),
                    order.value.toInt()))
        }
        // Ascending by order, e.g. orders 3, 1, 2 come out as 1, 2, 3; sortWith is stable, so
        // equal orders keep document order.
        choices.sortWith(Comparator { a, b -> a.order - b.order })
        return choices
    }

    private fun loadFiles(): List<Facet> {
        val fileList = ArrayList<Facet>()
        val childDocuments = imageChoiceDocuments()
        // Unlike loadChoices, a missing "c_image_choices" throws here instead of giving an empty
        // list.
        childDocuments!!.forEach { propertyInstance ->
            val facet = propertyInstance.value["c_image"]?.value as FilePropertyValue?
            facet?.getFacet("content")?.let {
                fileList.add(it)
            }
        }
        return fileList
    }

    val presentationStyleVertical: Boolean
        get() = instance.booleanValueWithPropertyName("c_vertical")

    override fun getResponseType(): String
        = "c_image_choice"
}
