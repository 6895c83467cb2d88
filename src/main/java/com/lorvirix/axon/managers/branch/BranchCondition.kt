/*
 * One branch option: the destination taken when every selector condition holds for the selector
 * step's response.
 */
package com.lorvirix.axon.managers.branch

import java.util.LinkedList

class BranchCondition(
    val order: Int,
    val selectorStep: String,
    val destinationStep: String
) {
    val selectorConditions: LinkedList<SelectorCondition> = LinkedList()
}
