/*
 * Filters choices case-insensitively by contains or prefix match, keeping input order and
 * duplicates.
 */
package com.lorvirix.axon.utils

class AutoCompleteFilterImpl : AutoCompleteFilter {


    /**
     * Returns the choices that contain [newText] (when [matchAnyWhere] is set) or start with it,
     * ignoring case.
     */
    override fun search(
        autocompleteChoices: List<String>?,
        matchAnyWhere: Boolean,
        newText: String
    ): List<String> {
        val results: ArrayList<String> = ArrayList();

        // Null choices give an empty list, and an empty newText keeps every item.
        autocompleteChoices?.let { choices ->
            for (item in choices) {
                // With newText "ar", "Carrot" passes only here, while "Artichoke" passes either
                // way.
                if (matchAnyWhere) {
                    if (item.contains(newText, ignoreCase = true)) {
                        results.add(item)
                    }
                } else {
                    if (item.startsWith(newText, ignoreCase = true)) {
                        results.add(item)
                    }
                }
            }
        }

        return results
    }
}
