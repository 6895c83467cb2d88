/*
 * Splits a value picker step's text choices into two index-aligned lists, display texts and stored
 * values, so the same index refers to the same choice in both.
 */
package com.lorvirix.axon.ui.taskrunner.fragments.viewmodels

import androidx.lifecycle.ViewModel
import com.lorvirix.axon.model.step.ValuePickerStep

class ValuePickerStepViewModel : ViewModel() {
    fun getValuePickerList(step: ValuePickerStep): Pair<List<String>, List<String>> {
        val displayList = step.textChoices.map { it.text }
        val valuesList = step.textChoices.map { it.value }
        return Pair(displayList, valuesList)
    }
}
