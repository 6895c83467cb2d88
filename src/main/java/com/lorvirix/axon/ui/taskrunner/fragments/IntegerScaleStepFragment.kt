/*
 * Step screen that adds nothing to BaseStepFragment except the integer-scale-step layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class IntegerScaleStepFragment : BaseStepFragment(R.layout.md_fragment_integer_scale_step)
