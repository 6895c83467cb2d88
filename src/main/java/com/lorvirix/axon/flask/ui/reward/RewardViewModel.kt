/*
 * Derives the reward summary shown to the user from the repository's current point totals and its
 * goal ladder. pointMeta is computed once, on first access, so later changes to the repository's
 * totals are not reflected in this view model instance.
 */
package com.lorvirix.axon.flask.ui.reward

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString

class RewardViewModel(private val context: Application, private val pref: PatientAppPreferences, private val repo: RewardRepository) :
    AndroidViewModel(context) {

    val pointDefinitions: List<RewardRepository.PointDefinition>
        get() = repo.pointDefinitions
    val pointMeta: PointMeta by lazy { generatePointMeta() }

    private fun generatePointMeta(): PointMeta {
        val (currentPoints, todayPoints, collectivePoints) = repo.rewardBlob

        // The first goal not yet reached is the next one; the one before it is the current one.
        val nextDefinitionIndex = pointDefinitions.indexOfFirst { currentPoints < it.points }
        // Example: 45 current points makes the 80-point goal next (index 3) and index 2 the
        // current one. With 5 points the current index is -1, so the current title is empty. With
        // 1000 or more points no next goal is found, so the last goal becomes current and the next
        // goal is hidden, with 0 points.
        val currentDefinitionIndex = if (nextDefinitionIndex != -1) nextDefinitionIndex - 1 else pointDefinitions.size - 1
        val currentPointDefinition = pointDefinitions.getOrNull(currentDefinitionIndex)
        val next = pointDefinitions.getOrNull(nextDefinitionIndex)

        return PointMeta(
            todayPoints,
            currentPoints,
            collectivePoints,
            next?.points ?: 0,
            currentPointDefinition?.let { getString(it.pointStrId) } ?: "",
            next?.let { getString(it.pointStrId) } ?: "",
        isNextGoalHidden = next == null
        )
    }

    private fun getString(id: Int, vararg formatArgs: Any) = context.getLocalizedString(id, *formatArgs)

    data class PointMeta(
        val todayPoints: Int,
        val currentPoints: Int,
        val collectivePoints: Int,
        val nextGoalPoints: Int,
        val currentTitle: String,
        val nextTitle: String,
        val isNextGoalHidden: Boolean
    ) {
        // Example: a next goal of 80 points and 45 current points give 35.
        val pointsToNextGoal: Int
            get() = nextGoalPoints - currentPoints
    }
}
