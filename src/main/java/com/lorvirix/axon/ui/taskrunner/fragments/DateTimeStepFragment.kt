/*
 * A step fragment whose only addition to BaseStepFragment is the date and time layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class DateTimeStepFragment : BaseStepFragment(R.layout.md_fragment_datetime_step)
