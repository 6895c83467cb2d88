/*
 * Provides the text scale step screen by giving the base fragment only its layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class TextScaleStepFragment : BaseStepFragment(R.layout.md_fragment_text_scale_step)
