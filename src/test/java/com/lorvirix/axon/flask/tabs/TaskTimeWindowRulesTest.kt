/*
 * Checks the tasks tab's time-window pipeline without a server or UI. The classifier groups tasks
 * by schedule type into an ordered map, the sorter orders each group, and the transformer turns
 * groups into typed rows. The cloner expands completed tasks into one row per response. Every task
 * is a SurveyTask built on a bare object instance whose id comes from a shared counter.
 */
package com.lorvirix.axon.flask.tabs

import com.google.gson.JsonObject
import com.lorvirix.axon.flask.timewindow.TaskClassifierImpl
import com.lorvirix.axon.flask.timewindow.TaskDateTransformerImpl
import com.lorvirix.axon.flask.timewindow.TaskItemCategory
import com.lorvirix.axon.flask.timewindow.TaskItemType
import com.lorvirix.axon.flask.timewindow.TaskScheduleImpl
import com.lorvirix.axon.flask.timewindow.TaskSorterImpl
import com.lorvirix.axon.flask.timewindow.TaskTransformerImpl
import com.lorvirix.axon.flask.timewindow.TasksClonerImpl
import com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType
import com.lorvirix.axon.model.task.SurveyTask
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.response.TaskResponse
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.testutil.KoinRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The tasks tab's rules: time window groups, row states, the order inside a group and the copies
 * of completed tasks.
 */
@RunWith(RobolectricTestRunner::class)
class TaskTimeWindowRulesTest {

    @get:Rule
    val koinRule = KoinRule(cortexModule)

    /**
     * One schedule shared by the transformer and the sorter.
     */
    private val schedule = TaskScheduleImpl(TaskDateTransformerImpl())

    /**
     * Incremented before each use, so every instance gets a different five-digit hex suffix and no
     * two share an id.
     */
    private var ids = 0

    private fun instance(type: String) = ObjectInstance(JsonObject().apply {
        addProperty("_id", "60a0000000000000000%05x".format(++ids))
        addProperty("object", type)
    }, CortexParser())

    /**
     * Passing a window makes the task time-restricted, with start and end given as hour:minute
     * strings.
     */
    private fun task(scheduleType: TaskScheduleType?, completed: Boolean = false, window: Pair<String, String>? = null): Task =
        SurveyTask(instance("c_task")).apply {
            this.scheduleType = scheduleType
            setIsCompleted(completed)
            if (window != null) {
                useTimeWindow = true
                timeWindowStart = window.first
                timeWindowEnd = window.second
            }
        }

    private fun response() = TaskResponse(instance("c_task_response"), CortexParser())

    @Test
    fun schedulesGroupIntoTheFourTimeWindowsInOrder() {
        val daily = listOf(TaskScheduleType.TaskFlowScheduleTypeOneTime, TaskScheduleType.TaskFlowScheduleTypeHour,
            TaskScheduleType.TaskFlowScheduleTypeDay, TaskScheduleType.TaskFlowScheduleTypeCalendarDay).map { task(it) }
        val weekly = task(TaskScheduleType.TaskFlowScheduleTypeCalendarWeek)
        val monthly = task(TaskScheduleType.TaskFlowScheduleTypeCalendarMonth)
        val asNeeded = listOf(task(TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable), task(null))

        // The input order is mixed. The keys must still come out daily, weekly, monthly, as
        // needed, while each group keeps its input order. A null schedule falls under as needed.
        val groups = TaskClassifierImpl().classifyTaskList(listOf(weekly, asNeeded[0], monthly) + daily + asNeeded[1])

        assertEquals(listOf(TaskItemCategory.DAILY, TaskItemCategory.WEEKLY, TaskItemCategory.MONTHLY, TaskItemCategory.AS_NEEDED), groups.keys.toList())
        assertEquals(daily, groups[TaskItemCategory.DAILY])
        assertEquals(listOf(weekly), groups[TaskItemCategory.WEEKLY])
        assertEquals(listOf(monthly), groups[TaskItemCategory.MONTHLY])
        assertEquals(asNeeded, groups[TaskItemCategory.AS_NEEDED])
    }

    @Test
    fun rowsShowEachStateUnderTitlesAndDaysLeftSubtitles() {
        // A window that ended at midnight is missed, one ending at 23:59 is open now, one opening at
        // 23:59 is still to come.
        val daily = listOf(
            task(TaskScheduleType.TaskFlowScheduleTypeDay, completed = true, window = "00:00" to "00:00"),
            task(TaskScheduleType.TaskFlowScheduleTypeDay, window = "00:00" to "00:00"),
            task(TaskScheduleType.TaskFlowScheduleTypeDay, window = "00:00" to "23:59"),
            task(TaskScheduleType.TaskFlowScheduleTypeDay, window = "23:59" to "23:59"),
            task(TaskScheduleType.TaskFlowScheduleTypeDay))
        // The monthly group is empty, so it contributes no header and no rows.
        val groups = linkedMapOf(
            TaskItemCategory.DAILY to daily,
            TaskItemCategory.WEEKLY to listOf(task(TaskScheduleType.TaskFlowScheduleTypeCalendarWeek)),
            TaskItemCategory.MONTHLY to emptyList())

        val rows = TaskTransformerImpl(RuntimeEnvironment.getApplication(), schedule).mapTaskToBaseItems(groups)

        // Each group with tasks opens with divider, title and divider; the weekly header also has
        // a days-left subtitle before its closing divider. The daily rows keep their input order,
        // one state each.
        assertEquals(listOf(
            TaskItemType.DIVIDER, TaskItemType.TITLE, TaskItemType.DIVIDER,
            TaskItemType.COMPLETED, TaskItemType.MISSED, TaskItemType.AVAILABLE_TIME_RESTRICTED, TaskItemType.UPCOMING, TaskItemType.AVAILABLE,
            TaskItemType.DIVIDER, TaskItemType.TITLE, TaskItemType.SUBTITLE, TaskItemType.DIVIDER,
            TaskItemType.AVAILABLE,
            TaskItemType.DIVIDER), rows.map { it.type })
        // Index 10 is the weekly subtitle: three header rows and five daily rows fill indices 0 to
        // 7, the divider sits at 8 and the title at 9.
        assertEquals(TaskItemCategory.WEEKLY, rows[10].category)
    }

    @Test
    fun openTasksComeBeforeCompletedOnes() {
        val done = task(TaskScheduleType.TaskFlowScheduleTypeDay, completed = true)
        val open = task(TaskScheduleType.TaskFlowScheduleTypeDay)
        val groups = TaskClassifierImpl().classifyTaskList(listOf(done, open))

        // The open task comes first even though the completed one was given first.
        val sorted = TaskSorterImpl(schedule).sortTaskByScheduleAssignment(groups)

        assertEquals(listOf(open, done), sorted[TaskItemCategory.DAILY])
    }

    @Test
    fun completedTasksGiveOneRowPerAnswerAndARetakeWhenAlwaysAvailable() {
        val answers = listOf(response(), response())
        // A completed always-available task carrying two responses.
        val retakeable = task(TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable, completed = true).apply { taskResponses = answers }
        val once = task(TaskScheduleType.TaskFlowScheduleTypeOneTime, completed = true)
        val open = task(TaskScheduleType.TaskFlowScheduleTypeDay)

        val rows = TasksClonerImpl().cloneNeededTasks(listOf(retakeable, once, open))

        // Four rows result: a completed row for each of the two answers, an uncompleted row with
        // no response, and the open task itself. The completed one-time task, which has no
        // answers, adds no completed row.
        assertEquals(4, rows.size)
        assertEquals(answers, rows.take(2).map { it.taskLastResponse })
        assertEquals(listOf(true, true, false), rows.take(3).map { it.isCompleted })
        assertEquals(null, rows[2].taskLastResponse)
        assertEquals(open, rows[3])
    }
}
