/*
 * Shows the user's reward points: today's points, collective points, the current total and title,
 * and the gap to the next goal. All values are read once from RewardViewModel.pointMeta when the
 * view is created, so they do not refresh while the screen is open. A button navigates to the
 * goals screen. Long-pressing the total opens a debug editor container only when a build integer
 * resource is positive.
 */
package com.lorvirix.axon.flask.ui.reward

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.navigator
import org.koin.androidx.viewmodel.ext.android.viewModel

class RewardFragment : Fragment(R.layout.fragment_reward) {
    private val viewModel: RewardViewModel by viewModel()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val pointMeta = viewModel.pointMeta
        requireView().findViewById<TextView>(R.id.reward_points_today_value).text = pointMeta.todayPoints.toString()
        requireView().findViewById<TextView>(R.id.reward_collective_points_value).text = pointMeta.collectivePoints.toString()
        requireView().findViewById<TextView>(R.id.reward_points_total_value).text = pointMeta.currentPoints.toString()
        requireView().findViewById<TextView>(R.id.reward_points_total_highlight).text = pointMeta.currentTitle
        val rewardPointsNextGoalValue = requireView().findViewById<TextView>(R.id.reward_points_next_goal_value)
        rewardPointsNextGoalValue.text = pointMeta.pointsToNextGoal.toString()
        val nextGoalHighlight = requireView().findViewById<TextView>(R.id.reward_points_next_goal_highlight)
        nextGoalHighlight.text = pointMeta.nextTitle
        // The message, value and title for the next goal are hidden or shown together.
        val nextGoalHidden = pointMeta.isNextGoalHidden
        val visibility = if (nextGoalHidden) View.GONE else View.VISIBLE
        requireView().findViewById<TextView>(R.id.reward_points_next_goal_msg).visibility = visibility
        rewardPointsNextGoalValue.visibility = visibility
        nextGoalHighlight.visibility = visibility
        requireView().findViewById<Button>(R.id.seeRewardsPointsBtn).setOnClickListener {
            this.navigator.goto(R.id.rewardPointsGoalsFragment)
        }
        // Returning false when the debug resource is not positive leaves the long press
        // unconsumed.
        requireView().findViewById<TextView>(R.id.reward_points_total_value).setOnLongClickListener {
            if (resources.getInteger(R.integer.cs_debug_gamification_editor) > 0) {
                requireView().findViewById<LinearLayout>(R.id.debug_edit_container).visibility = View.VISIBLE
                return@setOnLongClickListener true
            }
            false
        }
        resources.getInteger(R.integer.cs_debug_gamification_editor)
    }
}
