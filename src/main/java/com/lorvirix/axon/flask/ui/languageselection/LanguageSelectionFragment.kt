/*
 * Shows a list of languages and a confirm bar, lets the user pick a locale, and passes the choice
 * to LanguageSelectionViewModel. onViewCreated subscribes handlers to the view model's streams;
 * onActivityCreated then swaps in the fragment's own toolbar, sets a default title and wires the
 * confirm bar. Each time the locale list arrives, the RecyclerView gets a fresh adapter and the
 * confirm button is turned off until a selection event turns it on. The firstRunStyle argument
 * picks the button label and decides whether a selection event can turn the button off. A restart
 * event finishes and relaunches the hosting activity.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import org.koin.androidx.viewmodel.ext.android.viewModel

class LanguageSelectionFragment : Fragment() {

    private val viewModel: LanguageSelectionViewModel by viewModel()

    private val args: LanguageSelectionFragmentArgs by navArgs()

    private fun addObservers() {
        observe(viewModel.preferredLocale, ::onPreferredLocaleIsAvailable)
        observe(viewModel.studyLocales, ::onStudyLocalesChanged)
        observe(viewModel.localeSelected, ::onSelectedLocaleChanged)
        observe(viewModel.restartInitialFlow) {
            // Relaunch the hosting activity with its own intent
            requireActivity().intent.putExtra("RedirectToProfileScreen", it)
            // finish() runs before startActivity, so the current instance closes and a new one is
            // built from the same intent, which now carries the emitted value under
            // RedirectToProfileScreen.
            requireActivity().finish()
            startActivity(requireActivity().intent)
        }
    }

    private fun onPreferredLocaleIsAvailable(locale: String) {
        Log.d("***", "Existing PreferredLocale [$locale] is available on LanguageSelectionFragment")
        val screenTitleTextView = requireView().findViewById<TextView>(R.id.screenTitle)
        // The title is localized to the preferred locale, unlike the plain getString default set
        // in onActivityCreated; with no attached context the text becomes null and the title shows
        // blank.
        screenTitleTextView.text = context?.getLocalizedString(locale, R.string.choose_language)
    }

    private fun onSelectedLocaleChanged(showConfirmBar: Boolean) {
        Log.d("***", "onSelectedLocaleChanged - showConfirmBar: $showConfirmBar")
        requireView().findViewById<SubmitBar>(R.id.confirmActionContainer).setPositiveActionEnabled()
        // Outside first-run style, showConfirmBar alone decides whether the confirm button is
        // enabled.
        if (args.firstRunStyle) {
            requireView().findViewById<SubmitBar>(R.id.confirmActionContainer).setPositiveActionEnabled()
        } else {
            if (showConfirmBar) {
                requireView().findViewById<SubmitBar>(R.id.confirmActionContainer).setPositiveActionEnabled()
            } else {
                requireView().findViewById<SubmitBar>(R.id.confirmActionContainer).setPositiveActionDisabled()
            }
        }
    }

    private fun onStudyLocalesChanged(locales: List<String>) {
        requireView().findViewById<RecyclerView>(R.id.languagesRecyclerView).run {
            // A new adapter is built on every list change and seeded with currentLocale as read at
            // that moment; each tap reports the item and firstRunStyle to the view model.
            adapter = LanguageAdapter(locales, viewModel.currentLocale) { localeItem ->
                viewModel.localeSelected(localeItem, args.firstRunStyle)
            }
        }

        updateConfirmationAction()
    }

    private fun updateConfirmationAction() {
        val titleResId = if (args.firstRunStyle) {
            R.string.fragment_language_selection_style_next
        } else {
            R.string.fragment_language_selection_style_done
        }
        requireView().findViewById<SubmitBar>(R.id.confirmActionContainer).run {
            setPositiveTitle(requireActivity().getLocalizedString(viewModel.currentLocale, titleResId))
            // Disabling here means every new locale list starts with confirm off until
            // onSelectedLocaleChanged enables it.
            setPositiveActionDisabled()
        }
    }

    private fun updateUiWithExistingStyle() {
        requireView().findViewById<RecyclerView>(R.id.languagesRecyclerView).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<SubmitBar>(R.id.confirmActionContainer).run {
            setPositiveAction {
                // With no selectedLocale the tap does nothing, so processing runs only after a
                // pick.
                viewModel.selectedLocale?.let {
                    viewModel.processLanguageSelection(args.firstRunStyle)
                }
            }
            setPositiveActionDisabled()
            // Only the positive action is offered.
            negativeView.visibility = View.GONE
        }
        updateConfirmationAction()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val activity = requireActivity() as AppCompatActivity
        // The activity's main toolbar is hidden and languageToolbar becomes the action bar, with
        // the up arrow but no title, since screenTitle shows the title.
        activity.findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        activity.setSupportActionBar(activity.findViewById(R.id.languageToolbar))
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar?.setDisplayShowTitleEnabled(false)

        val screenTitleTextView = requireView().findViewById<TextView>(R.id.screenTitle)
        screenTitleTextView.text = getString(R.string.choose_language)

        updateUiWithExistingStyle()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_language_selection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        addObservers()
    }
}
