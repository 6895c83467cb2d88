/*
 * Provides the time interval step screen by giving the base fragment only its layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class TimeIntervalStepFragment : BaseStepFragment(R.layout.md_fragment_time_interval)
