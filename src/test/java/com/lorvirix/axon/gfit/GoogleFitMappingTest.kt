/*
 * Checks that the type mapping goes both ways for every HealthDataType. For each type it takes the
 * Google Fit data type and the field the type is read from. It confirms that the field belongs to
 * that Fit type, then maps the Fit type, field and nutrient back and expects the type it started
 * with.
 */
package com.lorvirix.axon.gfit

import android.app.Application
import org.robolectric.annotation.Config
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUtils
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.utils.AxonUtils2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The type mapping the upload rests on: each type is read from a Google Fit type and field, and a
 * value read there maps back to the same type.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleFitMappingTest {

    /**
     * Each test gets a new utils instance, built over a fresh AxonUtils2.
     */
    private val utils = GoogleFitUtils(AxonUtils2())

    @Test
    fun everyTypeMapsToGoogleFitAndBack() {
        // A type that has no Fit data type fails here, at the !!, before its field is checked.
        HealthDataType.values().forEach { type ->
            val fitType = utils.googleFitDataTypeFromHealthFitDataType(type)!!
            val field = utils.interestedFieldFromHealthDataType(type)
            assertTrue("$type is read from a field of $fitType", fitType.fields.contains(field))
            // The type's own nutrient goes into the reverse lookup. This tells apart nutrition
            // types that share a Fit type and field.
            assertEquals(type, utils.healthFitDataTypeFromGoogleFitType(fitType, field, type.nutrient))
        }
    }
}
