/*
 * Tells Koin how to build each task-runner view model, fetching its dependencies from the
 * container with get(). Entries that destructure a lambda parameter also need values from the
 * caller at injection time, in the listed order; the other entries need none.
 */
package com.lorvirix.axon.ui.taskrunner

import com.lorvirix.axon.cs.CSTaskHelper
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.GoogleFitPermissionsStep
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.BarcodeStepViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ConsentReviewStepViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.GoogleFitPermissionStepViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ImageCaptureViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ImageChoiceStepViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.LocationStepViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ValuePickerStepViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.WebViewStepViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val taskActivityModule = module {

    // Each of the seven constructor arguments is looked up by type, so all seven types must be
    // registered in some loaded module.
    viewModel { TaskRunnerViewModel(get(), get(), get(), get(), get(), get(), get()) }
    // The caller must pass the StepResponse through parametersOf, and creation fails if it is
    // missing.
    viewModel { (response: StepResponse<String>) ->
        ImageChoiceStepViewModel(get(), response)
    }
    viewModel {
        ValuePickerStepViewModel()
    }
    viewModel {
        BarcodeStepViewModel(get())
    }
    viewModel {
        ConsentReviewStepViewModel(get(), get())
    }
    viewModel { (response: StepResponse<String>) ->
        LocationStepViewModel(get(), response, get())
    }
    viewModel { (step: ImageCaptureStep) ->
        ImageCaptureViewModel(get(), step)
    }

    viewModel { (step: GoogleFitPermissionsStep) ->
        GoogleFitPermissionStepViewModel(step, get(), get())
    }

    // Koin reads these parameters by position, so the call site must pass the response first and
    // the task helper second.
    viewModel { (response: StepResponse<*>, taskHelper: CSTaskHelper) ->
        WebViewStepViewModel(get(), response, get(), taskHelper)
    }

}
