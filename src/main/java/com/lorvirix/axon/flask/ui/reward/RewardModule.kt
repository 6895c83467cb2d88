/*
 * Registers RewardViewModel with Koin, resolving its three constructor arguments from the
 * container.
 */
package com.lorvirix.axon.flask.ui.reward

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val rewardModule = module {
    viewModel {
        RewardViewModel(
                get(),
                get(),
                get()
        )
    }
}
