/*
 * Provides the text step screen by giving the base fragment only its layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class TextStepFragment : BaseStepFragment(R.layout.md_fragment_text_step)
