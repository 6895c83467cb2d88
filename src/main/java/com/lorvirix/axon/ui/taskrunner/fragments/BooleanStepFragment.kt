/*
 * Holds the boolean-step layout with all of the base behaviour.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class BooleanStepFragment : BaseStepFragment(R.layout.md_fragment_boolean_step)
