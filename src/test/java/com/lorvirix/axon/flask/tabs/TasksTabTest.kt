/*
 * Checks the tasks tab and the server error screen through real activities under Robolectric, with
 * the app started by the rule field. Each test first adds to or edits the server's stored objects,
 * then signs in so that the tab loads that data. The tests then read what the views show. Tapping
 * a task row opens the task runner, built from the intent the tab started. The error screen test
 * sets up connectivity itself and checks what the screen hands back when it finishes.
 */
package com.lorvirix.axon.flask.tabs

import com.lorvirix.testutil.idle
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.shadows.ShadowNetworkCapabilities
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lorvirix.axon.ui.devicesteps.RunnerDriver
import org.koin.core.context.KoinContextHandler
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonParser
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity
import com.lorvirix.axon.flask.ui.tasks.TasksFragment
import com.lorvirix.axon.ui.taskrunner.TaskRunnerActivity
import com.lorvirix.axon.flask.appstart.AppRule
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The tasks tab from the app's start, signed in as the seeded participant, and its error screen.
 */
@RunWith(RobolectricTestRunner::class)
class TasksTabTest {

    /**
     * JUnit builds this rule for each test, and every test reaches the app's server through its
     * server property.
     */
    @get:Rule
    val stub = AppRule()

    @Test
    fun theSeededTasksShowInTheirTimeWindows() {
        // Signing in happens only after the server data is ready, so the tab loads the seeded
        // tasks as they stand.
        val activity = signedIn()

        // The filter keeps only the known schedule headers and task names, so other texts in the
        // rows don't affect the result. The assertion also fixes their order: the "As needed"
        // header comes before the check-in row.
        val shown = rowTexts { activity.tab<TasksFragment>().view?.findViewById(R.id.recyclerView) }

        // The always available check-in is an as needed task; the one-time follow-up waits for it.
        assertEquals(listOf("As needed", "Daily check-in"),
            shown.filter { it in setOf("Daily", "Weekly", "Monthly", "As needed", "Follow-up", "Daily check-in") })
    }

    @Test
    fun theTasksBadgeCountsTheAvailableScheduledTasks() {
        // A daily diary besides the seeded check-in, which is as needed and not counted.
        val diary = RunnerDriver(stub.server, KoinContextHandler.get()).addTask("survey", "Daily diary", "boolean" to {})
        // This finds the new task's group assignment by matching c_assignment._id to the id that
        // addTask returned. It then makes that assignment daily. single fails if no assignment
        // matches, or if more than one does.
        stub.server.objects("c_group_tasks").map { it.asJsonObject }
            .single { it.getAsJsonObject("c_assignment")["_id"].asString == diary }.addProperty("c_schedule", "day")
        val activity = signedIn()

        // The diary must appear as a row before the badge is checked, so the count of 1 belongs to
        // a list the tab has really loaded.
        assertTrue("Daily diary" in rowTexts { activity.tab<TasksFragment>().view?.findViewById(R.id.recyclerView) })
        // The badge is found inside the bottom bar's tasks menu item, not anywhere in the
        // activity.
        val tasksItem = activity.findViewById<View>(R.id.bottomBar).findViewById<View>(R.id.menu_tasks)
        // Only the daily diary is counted. The seeded as-needed check-in is left out, so the badge
        // shows "1" and not "2".
        assertEquals("1", tasksItem.findViewById<TextView>(R.id.badgeText).text.toString())
    }

    @Test
    fun aTaskRowStartsTheTaskRunner_whoseImageChoicesShowThePicturesTheServerServes() {
        val server = stub.server
        // The task has a single image choice whose c_image names happy.png, the same filename the
        // asset added below uses.
        val task = RunnerDriver(server, KoinContextHandler.get()).addTask("survey", "Pictures", "image_choice" to {
            add("c_image_choices", JsonParser.parseString("""[{"c_order": 1, "c_text": "Happy", "c_value": "happy",
                "c_image": {"name": "content", "filename": "happy.png", "mime": "image/png", "state": 2}}]"""))
        })
        // This takes the _id of the task's first step, so the asset record below is tied to the
        // image-choice step.
        val step = server.findById(server.objects("c_tasks"), task)!!.getAsJsonArray("c_steps")[0].asJsonObject["_id"].asString
        // The picture is a PNG of the data file's files, downloaded with the study's assets in the first run.
        server.objects("c_task_assets").add(JsonParser.parseString("""{"_id": "${server.newId()}", "object": "c_task_asset",
            "c_study": "60a000000000000000000a01", "stepId": "$step", "filename": "happy.png", "mime": "image/png",
            "ETag": "happy-1", "file": "seedimage"}"""))
        // Signing in comes after the asset is stored, so the study's assets that the first run
        // downloads include it.
        val activity = signedIn()
        // The texts returned here are not used. The call is made so that the list's child views
        // exist before they are searched.
        rowTexts { activity.tab<TasksFragment>().view?.findViewById(R.id.recyclerView) }
        val list = activity.tab<TasksFragment>().requireView().findViewById<RecyclerView>(R.id.recyclerView)

        (0 until list.childCount).map { list.getChildAt(it) }.first { "Pictures" in texts(it) }.performClick()
        // The main looper is drained so that the click's work has run before the started activity
        // is read.
        idle()

        // The row starts the runner for a result, so the intent is taken from the shadow's next
        // activity started for a result.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(TaskRunnerActivity::class.java.name, started.component?.className)
        // The runner is built from the very intent the tab sent, so it gets the task the tab
        // passed to it.
        val runner = Robolectric.buildActivity(TaskRunnerActivity::class.java, started).setup().get()
        idle()
        val pictures = runner.findViewById<RecyclerView>(R.id.imagesRecyclerView)
        // One adapter item matches the one image choice that was added to the task.
        assertEquals(1, pictures.adapter!!.itemCount)
    }

    @Test
    fun theServerErrorScreenWaitsForRetryAndHandsBackItsSource() {
        val app = RuntimeEnvironment.getApplication()
        // The device is online: every network has internet.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // One capabilities object that holds the internet capability is made, and it is given to
        // every network below.
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        connectivity.allNetworks.forEach { shadowOf(connectivity).setNetworkCapabilities(it, internet) }
        // The source extra 10002 is the value the screen must hand back unchanged in its result.
        val screen = Robolectric.buildActivity(ServerErrorActivity::class.java,
            Intent(app, ServerErrorActivity::class.java).putExtra("extras_server_error_source", 10002)).setup()
        idle()
        // After setup, with the device online, the screen stays open until retry is pressed.
        assertFalse(screen.get().isFinishing)

        screen.get().findViewById<Button>(R.id.retryButton).performClick()

        // Pressing retry finishes the activity at once, with no further looper idling.
        assertTrue(screen.get().isFinishing)
        val result = shadowOf(screen.get()).resultIntent
        // Both reads default to 0, so a missing extra would fail these checks and would not pass
        // by chance.
        assertEquals(1, result.getIntExtra("extra_error_key", 0))
        assertEquals(10002, result.getIntExtra("extras_server_error_source", 0))
    }
}
