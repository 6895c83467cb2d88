/*
 * Builds a grid of reward goals from the repository's point definitions, two goals per row. When
 * the view is created, the fragment inflates one row layout for each pair of goals into the goals
 * container. It then fills the row's left and right frames through populateDefinition, which sets
 * the points and name texts, their text color, and a rounded, stroked background in the goal's
 * colors. Rows are added only while the container is empty.
 */
package com.lorvirix.axon.flask.ui.reward

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import org.koin.android.ext.android.inject

class RewardPointsGoalsFragment : Fragment(R.layout.fragment_reward_points_goals) {

    /**
     * Koin resolves this lazily on first access, and that first access happens in onViewCreated.
     */
    val rewardRepository by inject<RewardRepository>()

    private fun populateDefinition(container: ViewGroup, pointDefinition: RewardRepository.PointDefinition) {
        // Each frame must hold the points TextView as child 0 and the name TextView as child 1;
        // any other view in those positions makes these casts throw.
        val rewardPointsTextView = container.getChildAt(0) as TextView
        val rewardNameTextView = container.getChildAt(1) as TextView

        rewardPointsTextView.text = getString(R.string.cs_reward_points_req, pointDefinition.points)
        rewardNameTextView.text = getString(pointDefinition.pointStrId)

        rewardPointsTextView.setTextColor(resources.getColor(pointDefinition.textColorId, null))
        rewardNameTextView.setTextColor(resources.getColor(pointDefinition.textColorId, null))
        val shape = GradientDrawable().apply {
            cornerRadius = 10.toPx
            setStroke(1, resources.getColor(R.color.cs_color_reward_rim_stroke, null))
            setColor(resources.getColor(pointDefinition.bgColorId, null))
        }
        container.background = shape
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val container = requireView().findViewById<LinearLayout>(R.id.reward_goals_container)
        // Inflation is skipped when the container already holds children, so the rows are never
        // appended a second time.
        if (container.childCount == 0) {
            val layoutInflater = LayoutInflater.from(container.context)
            val pointDefinitions = rewardRepository.pointDefinitions
            // Each inflated row shows two definitions side by side.
            (0 until pointDefinitions.size step 2).forEach { definitionRowId ->
                layoutInflater.inflate(R.layout.item_reward_goal_rows, container)
                // Inflating with the container as root attaches the new row and returns the
                // container itself, so the row is fetched as the container's last child.
                val definitionRow = container.getChildAt(container.childCount - 1)
                definitionRow.apply {
                    // With twelve definitions the loop runs for indexes 0, 2, up to 10, which
                    // gives six rows; for example, index 4 fills the left frame and index 5 the
                    // right one.
                    populateDefinition(findViewById(R.id.reward_left_frame), pointDefinitions[definitionRowId])
                    populateDefinition(findViewById(R.id.reward_right_frame), pointDefinitions[definitionRowId + 1])
                }
            }
        }
    }
}
