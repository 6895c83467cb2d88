/*
 * Runs a task whose first step asks for Google Fit read access to step counts, and checks three
 * endings: a granted sign-in, a cancelled sign-in and denied device permissions. Before each test,
 * signOut clears the static sign-in account. startFitTask then builds the task on the rule's
 * server, starts the runner and assigns driver, so it must run before anything touches driver.
 * openPermissionScreen grants the device permissions first, so Grant opens
 * GoogleFitPermissionActivity. answerSignIn feeds that screen the account picker's result.
 * grantedReadTypes reads back what was stored.
 */
package com.lorvirix.axon.ui.devicesteps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.axon.R
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.flask.ui.tasks.tasksModule
import com.lorvirix.axon.managers.taskrunner.di.taskExecutionModule
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPermissionActivity
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPreferences
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType
import com.lorvirix.axon.ui.taskrunner.fragments.CompletionStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.GoogleFitPermissionStepFragment
import com.lorvirix.axon.ui.taskrunner.taskActivityModule
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.testutil.AxonRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A task's Google Fit permission step grants access through the sign-in and Fit stand-ins. */
@RunWith(RobolectricTestRunner::class)
class GoogleFitStepTest {

    /**
     * The rule loads these Koin modules and owns the server and container that the driver and
     * grantedReadTypes use.
     */
    @get:Rule
    val rule = AxonRule(cortexModule, axonModule, taskExecutionModule, taskActivityModule, tasksModule)

    /**
     * This is a getter, so it reads the current test's application on every access.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Only startFitTask assigns this, so any helper that uses driver must run after it.
     */
    private lateinit var driver: RunnerDriver

    /**
     * The field is private and static, so it is set through reflection with a null receiver;
     * without this, an account signed in by one test would be seen by the next.
     */
    @Before
    fun signOut() {
        // the sign-in stand-in keeps its account for the process, as the device does
        GoogleSignIn::class.java.getDeclaredField("lastSignedInAccount").apply { isAccessible = true }.set(null, null)
    }

    /** Runs a task with a Google Fit step asking to read steps, up to Grant opening the permission screen. */
    private fun openPermissionScreen(): Pair<FragmentActivity, GoogleFitPermissionActivity> {
        // With these three permissions already held, Grant starts the permission screen at once;
        // aDeniedDevicePermission leaves them out and gets a permission request instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.BODY_SENSORS,
            Manifest.permission.ACCESS_FINE_LOCATION)
        val runner = startFitTask()
        driver.pressPositive(runner)
        // The screen is built from the exact intent the runner started, so it receives the step's
        // extras; setup() takes it through create, start and resume.
        return runner to Robolectric.buildActivity(GoogleFitPermissionActivity::class.java,
            shadowOf(runner).nextStartedActivity).setup().get()
    }

    private fun startFitTask(): FragmentActivity {
        driver = RunnerDriver(rule.server, rule.koin)
        // The single entry asks for read access to step_count_delta with historical data, and the
        // following completion step makes moving on observable as CompletionStepFragment.
        driver.addTask("survey", "Fit task", "health_kit_permissions" to {
            add("c_google_fit_permissions", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("_id", rule.server.newId()); addProperty("c_type", "quantity")
                    addProperty("c_sub_type", "step_count_delta"); addProperty("c_read_write_type", 1)
                    addProperty("c_order", 1); addProperty("c_include_historical", true)
                })
            })
        }, "completion" to {})
        // Axon is initialised only after the task is added, and the task is then fetched by its
        // name and started.
        rule.initAxon()
        val runner = driver.start(driver.fetchTask("Fit task")).get()
        assertTrue(driver.step(runner) is GoogleFitPermissionStepFragment)
        return runner
    }

    /** The host's account picker answers the permission screen's sign-in. */
    private fun answerSignIn(permission: GoogleFitPermissionActivity, resultCode: Int, data: Intent?) {
        // The sign-in activity started for result is answered with its own intent, so the request
        // code matches what the screen waits for; both OK and cancel must close the screen.
        shadowOf(permission).receiveResult(shadowOf(permission).nextStartedActivityForResult.intent, resultCode, data)
        // Flushes work posted by the result so the step's view and the toast reflect it before
        // asserting.
        driver.idle()
        assertTrue(permission.isFinishing)
    }

    private fun grantedReadTypes() =
        // no one is logged in: grants are kept in the common preferences
        rule.get<GoogleFitPreferences>().getHealthTypeGrantedPermissions("common", PermissionAccessType.READ)

    @Test
    fun grantFromTheStep_savesTheGrantedTypes_andMovesOn() {
        val (runner, permission) = openPermissionScreen()
        // A result carrying a default account counts as a successful sign-in.
        answerSignIn(permission, Activity.RESULT_OK, Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignInAccount.createDefault()))
        assertEquals(app.getString(R.string.md_gfit_permission_granted),
            driver.step(runner).requireView().findViewById<TextView>(R.id.permission_status).text.toString())

        // Once access is granted, the positive button moves to the completion step, and exactly
        // one read type has been saved.
        driver.pressPositive(runner)
        assertTrue(driver.step(runner) is CompletionStepFragment)
        assertEquals(listOf(HealthDataType.STEP_COUNT_DELTA), grantedReadTypes())
    }

    @Test
    fun aCancelledSignIn_saysNotGranted_andTheStepOffersGrantAgain() {
        val (runner, permission) = openPermissionScreen()
        // A cancel with no data saves nothing and leaves the button labelled Grant so the user can
        // retry.
        answerSignIn(permission, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.md_gfit_permission_not_granted), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.md_grant),
            driver.step(runner).requireView().findViewById<SubmitBar>(R.id.layout_submit_bar).positiveView.text.toString())
        assertTrue(grantedReadTypes().isEmpty())
    }

    @Test
    fun aDeniedDevicePermission_saysNotGranted_andGrantAsksAgain() {
        val runner = startFitTask()
        driver.pressPositive(runner)
        // The runner both records the permission request and starts an activity for result, and
        // the two share one request code.
        val request = shadowOf(runner).lastRequestedPermission
        val asked = shadowOf(runner).nextStartedActivityForResult
        assertEquals(request.requestCode, asked.requestCode)
        // after a denial the device may still ask again
        request.requestedPermissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        // The reply has the shape of the platform's permission dialog result, with names and one
        // PERMISSION_DENIED per requested permission.
        shadowOf(runner).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }))
        driver.idle()
        assertEquals(app.getString(R.string.md_gfit_permission_not_granted), ShadowToast.getTextOfLatestToast())

        // Pressing Grant again repeats the same permission list and starts another request
        // activity.
        driver.pressPositive(runner)
        assertEquals(request.requestedPermissions.toList(), shadowOf(runner).lastRequestedPermission.requestedPermissions.toList())
        assertNotNull(shadowOf(runner).nextStartedActivityForResult)
    }
}
