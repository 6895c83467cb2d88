/*
 * Step screen that adds nothing to BaseStepFragment except the instruction-step layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class InstructionStepFragment : BaseStepFragment(R.layout.md_fragment_instruction_step)
