package com.lorvirix.axon.ui.taskrunner.layouts

/**
 * Enum that represents the action that can be performed by a step: [ACTION_NEXT] , [ACTION_PREV],
 * [ACTION_NONE], [ACTION_END], [ACTION_SAVE]
 */
enum class StepAction {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal values.
     */
    ACTION_PREV,
    ACTION_NONE,
    ACTION_NEXT,
    ACTION_END,
    ACTION_SAVE
}
