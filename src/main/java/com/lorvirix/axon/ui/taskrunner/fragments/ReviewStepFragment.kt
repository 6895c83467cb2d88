/*
 * Shows a review list of the task's earlier step responses, headed by a row for this review step
 * and the task title, and sends edit requests back to the view model. onViewCreated takes the
 * current step, wires the RecyclerView, then fills the adapter and sets the submit bar to an
 * enabled "next" button. A row tap either edits that step straight away or opens a full-screen
 * image activity. That activity's edit result, which carries a step id, is also passed to
 * viewModel.edit.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.ReviewStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.ReviewStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.ReviewStepFullScreenImageActivity
import com.lorvirix.axon.ui.taskrunner.ReviewStepRowClickHandler
import com.lorvirix.axon.ui.taskrunner.SubmitBarButtonsEvent
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class ReviewStepFragment : BaseStepFragment(R.layout.md_fragment_review_step),
    ReviewStepRowClickHandler {

    private val adapter: ReviewStepAdapter = ReviewStepAdapter()

    private lateinit var step: ReviewStep
    private lateinit var recyclerView: RecyclerView

    companion object {
        /**
         * The full-screen result is acted on only when it comes back with this request code,
         * RESULT_FULL_SCREEN_EDIT and a step id under EXTRA_FULL_SCREEN_STEP_ID.
         */
        const val REQUEST_FULL_SCREEN_VIEW: Int = 101
        const val RESULT_FULL_SCREEN_EDIT: Int = 201
        const val EXTRA_FULL_SCREEN_STEP_ID: String = "full_screen_step_id"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws if the view model's current step is not a ReviewStep, so this fragment
        // must only be shown for review steps.
        step = viewModel.currentStep as ReviewStep
        recyclerView = view.findViewById(R.id.reviewStepRecyclerView)
        initViews()
        updateRecyclerViewAdapter()
    }

    private fun initViews() {
        // The custom divider drawable is set only if the resource resolves; otherwise the
        // decoration keeps its default divider.
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL).apply {
            ContextCompat.getDrawable(
                recyclerView.context,
                R.drawable.recyclerview_divider_item
            )?.let { setDrawable(it) }
        })

        recyclerView.adapter = adapter
    }

    private fun updateRecyclerViewAdapter() {
        adapter.clickHandler = this

        viewModel.responsesForReviewStep
            .toMutableList()
            .also {
                // Inserting at index 0 puts the header row ahead of every earlier response, so
                // three responses become a four-item list.
                it.add(0, ReviewStepResponse(step, taskTitle = viewModel.taskTitle))
            }
            .let { adapter.submitList(it) }

        viewModel.changeSubmitBarActionsEvent.postValue(
            SubmitBarButtonsEvent(
                localizationUtils.getLocalizedString(requireContext(), R.string.md_next),
                true
            )
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter is a field that outlives the view, so clearing the handler stops row taps
        // from reaching this fragment after its view is destroyed.
        adapter.clickHandler = null
    }

    override fun onStepTappedForEdition(stepResult: StepResponse<*>) {
        viewModel.edit(stepResult.step.id.stringRepresentation())
    }

    override fun onImageCaptureStepTappedForFullScreen(step: Step, imageUrl: String) {
        startActivityForResult(
            ReviewStepFullScreenImageActivity.getCallingIntent(
                requireContext(), step.id.stringRepresentation(), imageUrl
            ),
            REQUEST_FULL_SCREEN_VIEW
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when {
            // Other request codes, a cancel, or null data are ignored, and a missing step id extra
            // also skips editing.
            requestCode == REQUEST_FULL_SCREEN_VIEW && resultCode == RESULT_FULL_SCREEN_EDIT && data != null -> {
                data.getStringExtra(EXTRA_FULL_SCREEN_STEP_ID)?.let { viewModel.edit(it) }
            }
        }
    }
}
