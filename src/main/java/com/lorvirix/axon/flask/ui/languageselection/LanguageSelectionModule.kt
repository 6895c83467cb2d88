/*
 * Koin module that builds LanguageSelectionViewModel, resolving all six constructor arguments with
 * get().
 */
package com.lorvirix.axon.flask.ui.languageselection

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val languageSelectionModule = module {
    viewModel { LanguageSelectionViewModel(get(), get(), get(), get(), get(), get()) }
}
