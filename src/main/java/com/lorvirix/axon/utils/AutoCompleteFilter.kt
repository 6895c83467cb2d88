/*
 * Declares one search that narrows a nullable choice list by typed text.
 */
package com.lorvirix.axon.utils

interface AutoCompleteFilter {
    fun search(
        autocompleteChoices: List<String>?,
        matchAnyWhere: Boolean,
        newText: String
    ): List<String>
}
