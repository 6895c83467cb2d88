package com.lorvirix.axon.model.study

import com.lorvirix.axon.model.base.AxonObject
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import com.lorvirix.cortex.model.contextobjects.ReferencePropertyInstance
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance
import com.lorvirix.cortex.model.primitives.Reference

/**
 * Lazy values are read from instance once and then kept; plain getters read instance again on
 * every access.
 */
class Study(instance: ObjectInstance, private val cortexParser: CortexParser) : AxonObject(instance) {

    /**
     * List of tasks available for this study
     */
    val tasks: List<Reference> by lazy { loadTasks() }

    /**
     * A missing or empty c_tasks gives an empty list. Any item that is not a
     * ReferencePropertyInstance throws ClassCastException.
     */
    private fun loadTasks(): List<Reference> {
        val taskReferences = mutableListOf<Reference>()

        val taskArray = instance.arrayValueForPropertyWithName<Reference>("c_tasks")
        if (taskArray != null && taskArray.isNotEmpty()) {
            taskArray.forEach { reference ->
                taskReferences.add(reference)
            }
        }
        return taskReferences
    }

    /**
     * List of subject statuses for the study
     */
    val statusList: List<Status> by lazy { loadStatusList() }

    /**
     * Entries missing either a value or a description, or with a null or empty one, are skipped
     * rather than failing. A non-document entry, or a non-string field, throws ClassCastException.
     */
    private fun loadStatusList(): List<Status> {
        val statusList = mutableListOf<Status>()

        instance.arrayValueForPropertyWithName<Map<String, PropertyInstance>>("c_subject_status_list")?.let { statuses ->
            statuses.forEach { status ->
                status.let { map ->
                    val statusValue = map["c_status_value"] as StringPropertyInstance?
                    val statusDesc = map["c_status_description"] as StringPropertyInstance?
                    if (statusDesc != null && statusValue != null) {
                        statusValue.value.let { sValue ->
                            statusDesc.value.let { dValue ->
                                if (!sValue.isNullOrEmpty() && !dValue.isNullOrEmpty()) {
                                    statusList.add(Status(sValue, dValue))
                                }
                            }
                        }
                    }
                }
            }
        }
        return statusList
    }

    val displayConfig: StudyDisplayConfig by lazy {
        // A missing options document still yields a config, with every flag false.
        StudyDisplayConfig(instance.documentValueWithPropertyName("c_patient_app_display_options"))
    }

    /**
     * Information sections of the study
     *
     * @return list of property instances for the information sections
     */
    val informationSections: List<DocumentPropertyInstance>?
        get() = instance.valueForPropertyWithName("c_information")?.let {
            // A missing property gives null, an empty array gives an empty list, and a non-list
            // value throws.
            if (it is List<*>) {
                if (it.isEmpty()) emptyList()
                else {
                    // The generic cast below is unchecked at runtime, so each item is checked here
                    // first. A wrong item fails now instead of later at the caller.
                    if (it.any { item -> item !is DocumentPropertyInstance })
                        throw ClassCastException("Cannot convert items to type ${DocumentPropertyInstance::class}")
                    @Suppress("UNCHECKED_CAST")
                    it as List<DocumentPropertyInstance>
                }
            } else throw RuntimeException("Cannot cast $it as a List")
        }

    /**
     * Resource sections of the study
     *
     * @return list of property instances for the resource sections
     */
    val resourceSections: List<DocumentPropertyInstance>?
        get() = instance.valueForPropertyWithName("c_resources")?.let {
            // Follows the same rules as informationSections: null when missing, empty stays empty,
            // and a non-list value throws.
            if (it is List<*>) {
                if (it.isEmpty()) emptyList()
                else {
                    // Items are checked first because the unchecked cast below would let wrong
                    // types through.
                    if (it.any { item -> item !is DocumentPropertyInstance })
                        throw ClassCastException("Cannot convert items to type ${DocumentPropertyInstance::class}")
                    @Suppress("UNCHECKED_CAST")
                    it as List<DocumentPropertyInstance>
                }
            } else throw RuntimeException("Cannot cast $it as a List")
        }

    /**
     * Study code
     *
     * @return Study code
     */
    val code: String?
        get() = instance.stringValueWithPropertyName("c_code")

    /**
     * Description for the study
     *
     * @return Study description
     */
    val description: String?
        get() = instance.stringValueWithPropertyName("c_description")

    /**
     * Study end date
     *
     * @return end date for study
     */
    val endDate: String?
        get() = instance.stringValueWithPropertyName("c_end_date")

    /**
     * Field for study
     *
     * @return study field
     */
    val field: String?
        get() = instance.stringValueWithPropertyName("c_field")

    /**
     * Localized error map for the study
     *
     * @return map of errors to localized error map
     */
    val localizedErrorMap: Map<String, Map<String, String>>?
        get() = instance.mapOfMapValueForPropertyWithName("c_localized_faults")

    /**
     * Name of the study
     *
     * @return study name
     */
    val name: String?
        get() = instance.stringValueWithPropertyName("c_name")

    /**
     * Study start date
     *
     * @return start date for study
     */
    val startDate: String?
        get() = instance.stringValueWithPropertyName("c_start_date")

    /**
     * List of supported locales for the study
     *
     * @return list of supported locale strings
     */
    val supportedLocales: List<String>?
        get() = instance.arrayValueForPropertyWithName("c_supported_locales")

    /**
     * Whether the study requires an invitation
     *
     * @return true if the study requires an invitation
     */
    fun requiresInvite(): Boolean = instance.booleanValueWithPropertyName("c_requires_invite")

    /**
     * Whether the study supports televisits
     *
     * @return true if study has televisit support
     */
    fun televisitSupport(): Boolean = instance.booleanValueWithPropertyName("c_televisit_enabled")
}
