/*
 * Lets a step layout report its changed response to the host.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import com.lorvirix.axon.managers.taskrunner.StepResponse

interface StepCallback {

    fun notifyResponseChange(stepResponse: StepResponse<*>)
}
