/*
 * A step fragment whose only addition to BaseStepFragment is the email step layout.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import com.lorvirix.axon.R

class EmailStepFragment : BaseStepFragment(R.layout.md_fragment_email_step)
