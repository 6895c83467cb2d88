/*
 * Exposes a task assignment record held in an ObjectInstance: most properties are read from the
 * instance by name on each access, while the schedule type and the flow rules are parsed once
 * during construction. Dates are read through the supplied CortexParser, which is kept for that
 * purpose. The companion object converts between the stored schedule and rule-type strings and
 * their enums, and builds instances and rules. Construction throws if the schedule string is
 * missing or the flow rule list is malformed.
 */
package com.lorvirix.axon.model.group

import com.lorvirix.axon.model.base.AxonObject
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.DocumentPropertyInstance
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import com.lorvirix.cortex.model.primitives.Reference
import java.util.Date

class TaskAssignment(instance: ObjectInstance, private val cortexParser: CortexParser) : AxonObject(instance) {

    val task: Reference?
        get() {
            return instance.referenceValueWithPropertyName("c_assignment")
        }

    val group: Reference?
        get() {
            return instance.referenceValueWithPropertyName("c_group")
        }

    val useTimeWindow : Boolean?
    get() {
        return instance.booleanValueWithPropertyName("c_use_time_window")
    }

    val timeWindowStart: String?
    get() {
        return instance.stringValueWithPropertyName("c_window_start")
    }

    val timeWindowEnd: String?
    get() {
        return instance.stringValueWithPropertyName("c_window_end")
    }

    val scheduleValue: Number?
        get() {
            return instance.numberValueWithPropertyName("c_schedule_value")
        }

    val schedule: TaskScheduleType

    /**
     * Runs at construction, so a missing c_schedule throws NullPointerException here; any
     * unrecognised string, such as "weekly", becomes TaskFlowScheduleTypeNotDefined.
     */
    init {
        val stringValue: String = instance.stringValueWithPropertyName("c_schedule")!!
        schedule = Companion.scheduleFromString(stringValue)
    }

    val startDate: Date?
        get() {
            return instance.dateValueWithPropertyName("c_start_date", cortexParser)
        }

    val endDate: Date?
        get() {
            return instance.dateValueWithPropertyName("c_end_date", cortexParser)
        }

    val notificationMessage: String?
        get() {
            return instance.stringValueWithPropertyName("c_notification_message")
        }

    val notificationsActive: Boolean
        get() {
            return instance.booleanValueWithPropertyName("c_notification_active")
        }

    val notificationScheduleTimesOfDay: List<String>?
        get() {
            return instance.arrayValueForPropertyWithName("c_notification_times")
        }

    val notificationScheduleSkipDays: Number?
        get() {
            return instance.numberValueWithPropertyName("c_notification_skip")
        }

    /**
     * Read-only view of flowRules, which the last init block fills.
     */
    val rules: List<FlowRule>
        get() = flowRules

    /**
     * Initializers and init blocks run in declaration order, so this empty list is assigned before
     * the init block at the end of the class replaces it; moving that block above this line would
     * let this initializer wipe out the parsed rules.
     */
    private var flowRules: List<FlowRule> = mutableListOf()

    fun hasFlowRules(): Boolean {
        return !flowRules.isEmpty()
    }

    enum class TaskScheduleType {
        TaskFlowScheduleTypeNotDefined,
        TaskFlowScheduleTypeAlwaysAvailable,
        TaskFlowScheduleTypeOneTime,
        TaskFlowScheduleTypeHour,
        TaskFlowScheduleTypeDay,
        TaskFlowScheduleTypeCalendarDay,
        TaskFlowScheduleTypeCalendarWeek,
        TaskFlowScheduleTypeCalendarMonth
    }

    /**
     * Keeps the type as the raw stored string; typeFromString turns it into a FlowRuleType.
     */
    class FlowRule(
            val type: String,
            val dependency: Reference?
    )

    enum class FlowRuleType {
        FlowRuleTypeNotDefined,
        FlowRuleTypePartialComplete,
        FlowRuleTypeCompletionSuccess,
        FlowRuleTypeCompletionFailure
    }

    companion object {
        /**
         * Null and unknown strings both map to TaskFlowScheduleTypeNotDefined.
         */
        fun scheduleFromString(scheduleString: String?): TaskScheduleType {
            return when (scheduleString) {
                "always_available" -> TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable
                "one_time" -> TaskScheduleType.TaskFlowScheduleTypeOneTime
                "hour" -> TaskScheduleType.TaskFlowScheduleTypeHour
                "day" -> TaskScheduleType.TaskFlowScheduleTypeDay
                "calendar_day" -> TaskScheduleType.TaskFlowScheduleTypeCalendarDay
                "calendar_week" -> TaskScheduleType.TaskFlowScheduleTypeCalendarWeek
                "calendar_month" -> TaskScheduleType.TaskFlowScheduleTypeCalendarMonth
                else -> TaskScheduleType.TaskFlowScheduleTypeNotDefined
            }
        }

        /**
         * Inverse of scheduleFromString for every defined constant, for example
         * TaskFlowScheduleTypeDay gives "day"; NotDefined gives "Not Defined", which
         * scheduleFromString maps back to NotDefined through its else branch.
         */
        fun stringFromSchedule(schedule: TaskScheduleType): String {
            return when (schedule) {
                TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable -> "always_available"
                TaskScheduleType.TaskFlowScheduleTypeOneTime -> "one_time"
                TaskScheduleType.TaskFlowScheduleTypeHour -> "hour"
                TaskScheduleType.TaskFlowScheduleTypeDay -> "day"
                TaskScheduleType.TaskFlowScheduleTypeCalendarDay -> "calendar_day"
                TaskScheduleType.TaskFlowScheduleTypeCalendarWeek -> "calendar_week"
                TaskScheduleType.TaskFlowScheduleTypeCalendarMonth -> "calendar_month"
                else -> "Not Defined"
            }
        }

        fun taskAssignmentWithInstance(instance: ObjectInstance, cortexParser: CortexParser):TaskAssignment {
            return TaskAssignment(instance, cortexParser);
        }

        /**
         * Rule type strings use hyphens, unlike the underscored schedule strings; null or unknown
         * input gives FlowRuleTypeNotDefined.
         */
        fun typeFromString(typeString: String?): FlowRuleType {
            return when (typeString) {
                "partial-complete" -> FlowRuleType.FlowRuleTypePartialComplete
                "complete-success" -> FlowRuleType.FlowRuleTypeCompletionSuccess
                "complete-failure" -> FlowRuleType.FlowRuleTypeCompletionFailure
                else -> FlowRuleType.FlowRuleTypeNotDefined
            }
        }

        fun stringFromType(type: FlowRuleType?): String {
            return when (type) {
                FlowRuleType.FlowRuleTypePartialComplete -> "partial-complete"
                FlowRuleType.FlowRuleTypeCompletionSuccess -> "complete-success"
                FlowRuleType.FlowRuleTypeCompletionFailure -> "complete-failure"
                else -> "Not Defined"
            }
        }

        /**
         * Returns null unless the type is non-empty and a dependency is given; the rule parsing in
         * the constructor builds FlowRule directly and does not pass through this check.
         */
        fun flowRuleWithType(type: String, dependency: Reference?): FlowRule? {
            if (!type.isEmpty() && dependency != null) {
                return FlowRule(type, dependency)
            }
            return null
        }
    }

    /**
     * Parses c_flow_rules with the same list checks as the other list properties: null, empty, all
     * DocumentPropertyInstance, or an exception.
     */
    init {
        // Map flow rules, if any
        val rulesObject: Any? = instance.valueForPropertyWithName("c_flow_rules")
        @Suppress("UNCHECKED_CAST") val rulesValue: List<DocumentPropertyInstance>? = when {
            rulesObject == null -> null
            rulesObject !is List<*> -> throw RuntimeException("Cannot cast $rulesObject as a List")
            rulesObject.isEmpty() -> emptyList()
            rulesObject.all { it is DocumentPropertyInstance } -> rulesObject as List<DocumentPropertyInstance>
            else -> throw ClassCastException("Cannot convert items to type ${DocumentPropertyInstance::class}")
        }
        // A null or empty rule list leaves flowRules as its initial empty list, so hasFlowRules
        // returns false.
        if (!rulesValue.isNullOrEmpty()) {
            // Rules keep their stored order, so two documents give two FlowRules. Each document's
            // c_type value must be a String and its c_dependency value a Reference; a missing
            // entry throws NullPointerException and a wrong type throws ClassCastException,
            // failing the whole construction.
            flowRules = rulesValue.map { rw: DocumentPropertyInstance ->
                val r: Map<String, PropertyInstance> = rw.value
                val type: String = r["c_type"]!!.value as String
                val dependency: PropertyInstance? = r["c_dependency"]
                FlowRule(type, dependency!!.value as Reference)
            }
        }

    }
}
