/*
 * Supplies reward data for the reward screens: a snapshot of the patient's point totals and a
 * fixed ladder of named goals. rewardBlob reads the patient data repository every time it is
 * accessed, while pointDefinitions is built once and then shared. RewardViewModel combines the two
 * to find the current goal and the next one.
 */
package com.lorvirix.axon.flask.ui.reward

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.lorvirix.axon.cs.PatientDataRepository
import com.lorvirix.axon.flask.R

class RewardRepository(private val patientDataRepository: PatientDataRepository) {

    data class RewardBlob(val current: Int, val today: Int, val collective: Int)

    val rewardBlob: RewardBlob
        get() {
            // When patient data is null, the getter returns a blob of zeros rather than null.
            return patientDataRepository.patientData.value?.let {
                RewardBlob(it.rewardCurrentPoints, it.rewardTodayPoints, it.rewardCollectivePoints)

            } ?: RewardBlob(0, 0, 0)
        }

    /**
     * The entries are listed in ascending point order, which the view model's search for the next
     * goal depends on. The twelve entries also pair evenly into the fragment's two-per-row layout.
     */
    val pointDefinitions by lazy {
        listOf(
            PointDefinition(10, R.string.cs_reward_emerald, R.color.cs_color_reward_tier1, R.color.black),
            PointDefinition(20, R.string.cs_reward_moonstone, R.color.cs_color_reward_tier1, R.color.black),
            PointDefinition(40, R.string.cs_reward_jade, R.color.cs_color_reward_tier2, R.color.black),
            PointDefinition(80, R.string.cs_reward_tiger_eye, R.color.cs_color_reward_tier2, R.color.black),
            PointDefinition(100, R.string.cs_reward_onyx, R.color.cs_color_reward_tier3, R.color.black),
            PointDefinition(120, R.string.cs_reward_agate, R.color.cs_color_reward_tier3, R.color.black),
            PointDefinition(150, R.string.cs_reward_opal, R.color.cs_color_reward_tier4, R.color.white),
            PointDefinition(300, R.string.cs_reward_amethyst, R.color.cs_color_reward_tier4, R.color.white),
            PointDefinition(350, R.string.cs_reward_turquoise, R.color.cs_color_reward_tier5, R.color.white),
            PointDefinition(500, R.string.cs_reward_ruby, R.color.cs_color_reward_tier5, R.color.white),
            PointDefinition(750, R.string.cs_reward_sapphire, R.color.cs_color_reward_tier6, R.color.white),
            PointDefinition(1000, R.string.cs_reward_diamond, R.color.cs_color_reward_tier6, R.color.white)
        )
    }

    /**
     * Holds resource ids rather than resolved text or colors; callers resolve them against their
     * own context.
     */
    data class PointDefinition(
        val points: Int,
        @StringRes val pointStrId: Int,
        @ColorRes val bgColorId: Int,
        @ColorRes val textColorId: Int
    )
}
