/*
 * Hosts a step made of several sub-screens in a ViewPager2 and routes the back, negative and
 * positive presses to the sub-screen on display. Subclasses supply the sub-step fragments. Each
 * press is first offered to the current sub-screen, and the parent pages or passes the press on
 * only when that sub-screen returns true. Pages change without animation, and moving past the last
 * or first page hands control to the base step handling or to the shared view model.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.lorvirix.axon.R
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction

abstract class MultiScreenStepFragment : BaseStepFragment(R.layout.md_fragment_multi_screen_step) {

    private val multiScreenSubStepFragments: MutableList<MultiScreenSubStepFragment> = mutableListOf()
    lateinit var viewPager: ViewPager2

    abstract fun getSubStepFragments(): MutableList<MultiScreenSubStepFragment>

    /**
     * Bypasses the sub-screen's check. With three sub-steps, positions 0 and 1 move one page
     * forward, while position 2 hands the press to the base class to complete the step.
     */
    fun forcePositivePress(stepAction: StepAction) {
        if (viewPager.currentItem < multiScreenSubStepFragments.size - 1) {
            viewPager.setCurrentItem(viewPager.currentItem + 1, false)
        } else {
            super.onPositivePressed(stepAction)
        }
    }

    /**
     * On the first page, back leaves the step through viewModel.previousStep(); on any later page
     * it returns one page.
     */
    fun onBackPressed() {
        if (multiScreenSubStepFragments[viewPager.currentItem].onBackPressed()) {
            if (viewPager.currentItem > 0) {
                viewPager.setCurrentItem(viewPager.currentItem - 1, false)
            } else {
                viewModel.previousStep()
            }
        }
    }

    override fun onNegativePressed() {
        if (multiScreenSubStepFragments[viewPager.currentItem].onNegativePressed()) {
            super.onNegativePressed()
        }
    }

    override fun onPositivePressed(stepAction: StepAction) {
        if (multiScreenSubStepFragments[viewPager.currentItem].onPositivePressed()) {
            forcePositivePress(stepAction)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is cleared first because the field outlives the view, and onViewCreated runs
        // again each time the view is recreated.
        multiScreenSubStepFragments.clear()
        multiScreenSubStepFragments.addAll(getSubStepFragments())
        // After a restore the pager shows the sub-steps it brought back (tagged "f" and their
        // position), so the press handlers must act on those.
        multiScreenSubStepFragments.indices.forEach { position ->
            (childFragmentManager.findFragmentByTag("f$position") as? MultiScreenSubStepFragment)
                ?.let { multiScreenSubStepFragments[position] = it }
        }
        viewPager = view.findViewById(R.id.viewPager)
        viewPager.adapter = MultiScreenStepFragmentStateAdapter(this)
        // Swiping is disabled, so pages change only through the press handlers.
        viewPager.isUserInputEnabled = false
    }

    /**
     * Returns the stored fragment instances rather than new ones, so the pager shows exactly the
     * objects the press handlers call.
     */
    inner class MultiScreenStepFragmentStateAdapter(fragment: Fragment) :
        FragmentStateAdapter(fragment) {
        override fun getItemCount(): Int {
            return multiScreenSubStepFragments.size
        }

        override fun createFragment(position: Int): MultiScreenSubStepFragment {
            return multiScreenSubStepFragments[position]
        }
    }
}
