/*
 * Step screen that adds nothing to BaseStepFragment except the numeric-step layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class NumericStepFragment : BaseStepFragment(R.layout.md_fragment_numeric_step)
