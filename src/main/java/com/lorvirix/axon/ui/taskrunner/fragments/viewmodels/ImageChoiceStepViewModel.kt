/*
 * Builds the options for an image choice step by loading each choice's image file from the step's
 * output directory and pairing it with the choice's value. Choices whose file is missing or
 * unreadable are left out, so the returned list can be shorter than step.imageChoices.
 */
package com.lorvirix.axon.ui.taskrunner.fragments.viewmodels

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.lifecycle.AndroidViewModel
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.ImageChoiceStep
import java.io.File

class ImageChoiceStepViewModel(context: Application, stepResponse: StepResponse<String>) : AndroidViewModel(context) {

    val context = context
    val stepResponse = stepResponse
    val step = stepResponse.step as ImageChoiceStep

    fun getImageChoicesList(): List<Pair<Drawable, String>> {

        val mediaDirectory = AxonSessionInfo.getGeneralOutputDirectory(context, step.id.stringRepresentation())

        val options = BitmapFactory.Options()
        // ARGB_8888 keeps full colour and alpha in each decoded bitmap.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888

        val resultList = ArrayList<Pair<Drawable, String>>()
        for (imageChoice in step.imageChoices) {
            val imagePath = imageChoice.facet.filename
            val imageFile = File(mediaDirectory, imagePath)
            if (imageFile.exists() && imageFile.canRead()) {

                // use closes the file stream even if decoding throws, and decoding runs on the
                // calling thread.
                val bitmap = imageFile.inputStream().use { BitmapFactory.decodeStream(it, null, options) }
                val drawable = BitmapDrawable(context.resources, bitmap)

                resultList.add(Pair(drawable, imageChoice.value))
            }
        }
        return resultList
    }

}
