/*
 * Provides the time of day step screen by giving the base fragment only its layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class TimeOfDayFragment : BaseStepFragment(R.layout.md_fragment_time_of_day_step)
