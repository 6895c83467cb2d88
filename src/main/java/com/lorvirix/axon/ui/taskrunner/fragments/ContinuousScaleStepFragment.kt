/*
 * A step fragment whose only addition to BaseStepFragment is the continuous scale layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class ContinuousScaleStepFragment : BaseStepFragment(R.layout.md_fragment_continuous_scale_step)
