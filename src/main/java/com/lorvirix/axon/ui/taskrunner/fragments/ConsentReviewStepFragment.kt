/*
 * Builds the pages for a consent review step and keeps its pager state in a view model shared with
 * those pages. The HTML page always comes first; a user-info page follows when the step needs a
 * name or birth date, then a signature page when it needs a signature. The pager index is saved on
 * stop and restored once the view exists. A true force event advances with a next action.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer

import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ConsentReviewStepViewModel
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ConsentReviewStepFragment : MultiScreenStepFragment() {

    private val consentReviewViewModel: ConsentReviewStepViewModel by sharedViewModel()

    override fun getSubStepFragments(): MutableList<MultiScreenSubStepFragment> {
        val fragments = mutableListOf<MultiScreenSubStepFragment>()
        // The HTML consent will always be at the start of the pager
        fragments.add(ConsentReviewHtmlFragment())

        // The following consent fragments are optional and are only added if required
        val consentReviewStep = viewModel.currentStep as ConsentReviewStep?

        consentReviewStep?.let {
            // Either flag adds a single user-info page, and both flags are passed to it.
            if (it.requiresName || it.requiresBirthDate) {
                fragments.add(ConsentReviewUserInfoFragment.newInstance(it.requiresName, it.requiresBirthDate))
            }

            if (it.requiresSignature) {
                fragments.add(ConsentReviewSignatureFragment())
            }
        }
        return fragments
    }

    override fun onStop() {
        super.onStop()
        // Keep track of which sub step the pager is currently on
        consentReviewViewModel.currentItemSavedState = viewPager.currentItem
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        consentReviewViewModel.onForcePositivePressedEvent.observe(viewLifecycleOwner, Observer { forcePositive ->
            if (forcePositive as Boolean) {
                forcePositivePress(StepAction.ACTION_NEXT)
                // Setting the event back to false means a LiveData re-delivery to a new observer
                // does not advance again.
                consentReviewViewModel.onForcePositivePressedEvent.value = false
            }
        })

        consentReviewViewModel.currentItemSavedState?.let {
            viewPager.setCurrentItem(it.toInt(), false)
        }
    }
}
