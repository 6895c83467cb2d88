package com.lorvirix.axon.ui.taskrunner.fragments

import androidx.fragment.app.Fragment

/**
 *  Empty placeholder fragment for a step.
 */
class EmptyStepFragment : Fragment()
