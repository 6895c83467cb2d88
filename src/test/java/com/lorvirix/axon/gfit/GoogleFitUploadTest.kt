/*
 * Checks the path from signing in to the upload of Google Fit data, using Koin modules, a server
 * rule and Robolectric. The test first stores READ permissions for three types and puts step and
 * nutrition data into Fitness.HistoryApi. It then initialises the SDK twice, logs in, and polls
 * the server's c_health_data collection until the records arrive. It checks the stored values and
 * that only one upload coroutine was running. It always stops the uploader at the end.
 */
package com.lorvirix.axon.gfit

import android.app.Application
import org.robolectric.annotation.Config
import android.os.Looper
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Device
import com.google.android.gms.fitness.data.Field
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPreferences
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType
import com.lorvirix.axon.model.AxonConfig
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.testutil.KoinRule
import com.lorvirix.testutil.StubServerRule
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleFitUploadTest {

    /**
     * The server rule is declared before the Koin rule, and the test reads uploaded records from
     * its server.
     */
    @get:Rule val server = StubServerRule()
    @get:Rule val koinRule = KoinRule(cortexModule, axonModule)

    /**
     * The account id must match both the saved permissions and the c_account field of the uploaded
     * records.
     */
    private val accountId = "60a000000000000000000201"
    private val day = TimeUnit.DAYS.toMillis(1)

    @Test
    fun loginUploadsWhatGoogleFitHoldsForTheGrantedTypes() {
        // granted earlier in a permission step, with past data for these types
        val preferences = koinRule.koinApplication.koin.get<GoogleFitPreferences>()
        // Steps and two nutrients are granted. The meal below holds exactly these two nutrients.
        listOf(HealthDataType.STEP_COUNT_DELTA, HealthDataType.NUTRITION_VITAMIN_A, HealthDataType.NUTRITION_CALCIUM).forEach {
            preferences.saveHealthTypePermissionGranted(accountId, it, PermissionAccessType.READ, true)
        }
        // Google Fit holds 300 step readings (two batches) and a meal with two nutrients
        val now = System.currentTimeMillis()
        // The device and data source only fill in the metadata the data set needs. Nothing checks
        // them later.
        val steps = DataSet.create(DataSource(DataType.TYPE_STEP_COUNT_DELTA, "steps", "com.example.fit", Device("Acme", "Band", "band-1", 3)))
        // Reading i covers the minute that ends i minutes before now minus one day. For example, i
        // = 0 ends exactly a day ago and i = 299 starts 300 minutes before that. Its step count is
        // i.
        repeat(300) { i ->
            steps.add(steps.createDataPoint().setTimeInterval(now - day - (i + 1) * 60_000L, now - day - i * 60_000L, TimeUnit.MILLISECONDS)
                    .apply { getValue(Field.FIELD_STEPS).setInt(i) })
        }
        // One meal point two days back carries both nutrients, for a one-second interval.
        val meals = DataSet.create(DataSource(DataType.TYPE_NUTRITION, "meals", "com.example.food", null))
        meals.add(meals.createDataPoint().setTimeInterval(now - 2 * day, now - 2 * day + 1000, TimeUnit.MILLISECONDS).apply {
            getValue(Field.FIELD_NUTRIENTS).apply { setKeyValue("vitamin_a", 1000f); setKeyValue("calcium", 200f) }
        })
        // The data goes into HistoryApi before login, so it is already there when the upload reads
        // history.
        Fitness.HistoryApi.insertData(null, steps)
        Fitness.HistoryApi.insertData(null, meals)

        val axon = koinRule.koinApplication.koin.get<MdAxon>()
        try {
            runBlocking {
                // initialised again, as the first-run flow does after a language change
                repeat(2) { assertNull(axon.initialize(AxonConfig())) }
                // Logging in is what starts the upload of the data stored above.
                axon.logIn("demo@example.com", "Demo-Passw0rd!", null)
            }
            val stored = server.server.objects("c_health_data")
            // Polling stops at 60 seconds even if fewer records have come in, and the counts below
            // then fail.
            val end = System.currentTimeMillis() + 60_000
            // 302 records are expected: 300 step readings plus one each for vitamin A and calcium.
            // The main looper is idled in each round so that work posted to it can go on.
            while (stored.size() < 302 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(1)
            }
            // Only records for this account are counted.
            val records = stored.map { it.asJsonObject }.filter { it["c_account"].asString == accountId }
            assertEquals(300, records.count { it["c_type"].asString == "STEP_COUNT_DELTA" })
            // Vitamin A was put in as 1000 but is expected back as "300.0", while calcium keeps
            // its 200. So the upload does not store every nutrient value as it was read.
            assertEquals("300.0", records.single { it["c_type"].asString == "NUTRITION_VITAMIN_A" }["c_value"].asString)
            assertEquals("200.0", records.single { it["c_type"].asString == "NUTRITION_CALCIUM" }["c_value"].asString)
            // one upload loop, however often the SDK was initialised
            assertEquals(1, (koinRule.koinApplication.koin.get<GoogleFitUploader>() as CoroutineScope).coroutineContext[Job]!!.children.count())
        } finally {
            // Stopping the uploader in finally ends its loop even when an assertion above has
            // failed.
            koinRule.koinApplication.koin.get<GoogleFitUploader>().stop()
        }
    }
}
