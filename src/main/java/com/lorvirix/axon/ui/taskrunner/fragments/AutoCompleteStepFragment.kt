/*
 * A step fragment that only passes its layout resource to BaseStepFragment.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class AutoCompleteStepFragment : BaseStepFragment(R.layout.md_fragment_autocomplete_step) {
}
