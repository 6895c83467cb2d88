/*
 * Checks an image capture answer, whose response is a file path: it must be non-blank and name a
 * file that exists and is readable. Every failure uses the default invalid-answer text.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.utils.LocalizationUtils
import java.io.File

class ImageCaptureResponseValidator(
    private val context: Context,
    private val stepResponse: StringStepResponse,
    private val localizationUtils: LocalizationUtils
) : StepResponseValidator {

    /**
     * This is a separate seam so tests can stub the File returned for a path.
     */
    @VisibleForTesting
    internal fun createFile(imageFilePath: String): File {
        return File(imageFilePath)
    }

    override fun validate(): StepValidationResult {
        val prompt = localizationUtils.getLocalizedString(context, R.string.md_invalid_answer_default)
        // A null or blank path fails here without any file-system access, which also keeps the !!
        // below safe.
        return if (stepResponse.response.isNullOrBlank()) StepValidationResult.Invalid(
            stepResponse.step.id.stringRepresentation(), prompt)
        else {
            val file = createFile(stepResponse.response!!)
            if (file.exists() && file.canRead()) {
                StepValidationResult.Valid
            } else {
                StepValidationResult.Invalid(stepResponse.step.id.stringRepresentation(), prompt)
            }
        }
    }
}
