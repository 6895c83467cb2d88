/*
 * Describes a branch: its trigger step, fallback destination and conditions, tried in list order.
 */
package com.lorvirix.axon.managers.branch

import java.util.LinkedList

class Branch(
    val name: String,
    val triggerStep: String,
    val defaultDestination: String
) {
    val branchConditions: LinkedList<BranchCondition> = LinkedList()
}
