/*
 * Builds the intent that starts a task runner. The consent runner handles consent tasks and the
 * general runner handles every other type.
 */
package com.lorvirix.axon.ui.taskrunner

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskType

class TaskActivityHelper(private val sharedTaskHolder: SharedTaskHolder) {

    fun getTaskActivityIntent(context: Context, task: Task, result: TaskResponse? = null): Intent {
        // The task and response go to the shared holder, not the intent, so they are set before
        // the intent exists. A null result resets any earlier response.
        sharedTaskHolder.apply {
            this.task = task
            response = result
        }

        return when (task.type) {
            TaskType.Consent -> ConsentRunnerActivity.newIntent(context)
            else -> TaskRunnerActivity.newIntent(context)
        }
    }

    fun themeTaskIntent(resources: Resources, intent: Intent) {
        TaskRunnerActivity.themeIntent(intent, TaskTheme(resources))
    }
}
